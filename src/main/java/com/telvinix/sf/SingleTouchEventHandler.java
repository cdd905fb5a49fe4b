package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Used where multitouch is off: one pointer, always reported as pointer 0.
 */
public class SingleTouchEventHandler implements TouchHandler {

	public void handleEvent(MotionEvent e) {
		int action = e.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(0, e.getX(), e.getY());
		} else if (action == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(0, e.getX(), e.getY());
		} else {
			// onTouchEvent lets only down, up and move through.
			CAndroidApplication.onTouchMove(0, e.getX(), e.getY());
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		return action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_MOVE;
	}

}
