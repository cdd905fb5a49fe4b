package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Used where multitouch is off: one pointer, always reported as pointer 0.
 */
public class SingleTouchEventHandler implements TouchHandler {

	public void handleEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(0, event.getX(), event.getY());
		} else if (action == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(0, event.getX(), event.getY());
		} else {
			// onTouchEvent lets only down, up and move through.
			CAndroidApplication.onTouchMove(0, event.getX(), event.getY());
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		return action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_MOVE;
	}

}
