package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view the game is shown in. Touches the handler wants are handed to the game thread.
 */
public class GameView extends View {
	private TouchHandler touchHandler;

	public GameView(Context context, TouchHandler touchHandler) {
		super(context);
		this.touchHandler = touchHandler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchHandler.onTouchEvent(event))
			return false;

		// The framework recycles the event after this call, so the game thread gets a copy.
		MainActivity.gameThread.onTouchEvent(MotionEvent.obtain(event));
		return true;
	}
}
