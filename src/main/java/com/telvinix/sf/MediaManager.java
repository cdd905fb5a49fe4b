package com.telvinix.sf;

/**
 * The game's sound state, driven by the activity: it is paused and resumed with it.
 */
public class MediaManager {
	static boolean paused = false;

	public static void onCreate() {
		paused = false;
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume() {
		paused = false;
	}
}
