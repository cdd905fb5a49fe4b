package com.telvinix.sf;

/**
 * The engine's entry points, implemented in the native library that MainActivity loads. They are
 * called on the game thread only.
 */
public class CAndroidApplication {
	public static native void onBackButton();

	public static native void onMenuButton();

	public static native void onSearchButton();

	public static native void onTouchBegin(int pointerId, float x, float y);

	public static native void onTouchMove(int pointerId, float x, float y);

	public static native void onTouchEnd(int pointerId, float x, float y);
}
