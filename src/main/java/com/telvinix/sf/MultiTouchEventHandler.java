/*
 * Turns each MotionEvent into begin, move and end calls on CAndroidApplication, keyed by pointer
 * id so each finger can be tracked across events.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class MultiTouchEventHandler implements TouchHandler {

	// multitouch protocol:
	// action_pointer_1_down > action_move (for all pointers once or several
	// times) > action_pointer_1_up

	public void handleEvent(MotionEvent event) {

		int action = event.getAction();
		// ACTION_MASK keeps the low byte, which is the action type. For the action 0x0105 this
		// gives 5, ACTION_POINTER_DOWN, and shifting by ACTION_POINTER_INDEX_SHIFT (8) gives
		// pointer index 1.
		int actionField = action & MotionEvent.ACTION_MASK;

		if (actionField == MotionEvent.ACTION_DOWN) {

			CAndroidApplication.onTouchBegin(event.getPointerId(0), event.getX(0),
					event.getY(0));

		} else if (actionField == MotionEvent.ACTION_UP) {

			CAndroidApplication.onTouchEnd(event.getPointerId(0), event.getX(0),
					event.getY(0));

		} else if (actionField == MotionEvent.ACTION_POINTER_DOWN
				|| actionField == MotionEvent.ACTION_POINTER_UP) {

			// the upper byte of the action holds the pointer index, not its id
			int index = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// A finger's id stays fixed while its index can change between events, so the position
			// is looked up by matching the id.
			int pointerId = event.getPointerId(index);
			float x = 0;
			float y = 0;
			for (int i = 0; i < event.getPointerCount(); ++i) {
				int id = event.getPointerId(i);
				if (id == pointerId) {
					x = event.getX(i);
					y = event.getY(i);
					break;
				}
			}

			if (actionField == MotionEvent.ACTION_POINTER_DOWN) {
				CAndroidApplication.onTouchBegin(pointerId, x, y);
			} else { // MotionEvent.ACTION_POINTER_UP
				CAndroidApplication.onTouchEnd(pointerId, x, y);
			}

		} else {

			assert actionField == MotionEvent.ACTION_MOVE;

			// A move event carries every pointer still down, so each one is reported.
			for (int i = 0; i < event.getPointerCount(); ++i) {
				CAndroidApplication.onTouchMove(event.getPointerId(i), event.getX(i),
						event.getY(i));
			}
		}

	}

	/**
	 * Only reports whether the action is one of the five types handleEvent deals with; it does not
	 * call handleEvent itself.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_DOWN
				|| actionCode == MotionEvent.ACTION_UP
				|| actionCode == MotionEvent.ACTION_MOVE
				|| actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			return true;
		}

		return false;
	}

}
