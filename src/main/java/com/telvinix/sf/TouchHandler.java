package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Turns the game view's motion events into the engine's touch calls. onTouchEvent runs on the UI
 * thread and says whether the event is wanted; handleEvent runs on the game thread.
 */
public interface TouchHandler {
	public void handleEvent(MotionEvent event);

	public boolean onTouchEvent(MotionEvent event);
}
