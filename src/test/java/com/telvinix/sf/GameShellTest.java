package com.telvinix.sf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {

	/**
	 * Returns whether the activity consumed the key.
	 */
	private static boolean key(Activity activity, int keyCode) {
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Pointer i has id ids[i] and lies at (xy[2i], xy[2i+1]). */
	private static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are 0, metaState and the other flags are 0, and x and y
		// precision are 1.
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysReachTheEngineOnTheGameThread() throws Exception {
		Activity activity = Game.play();
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(key(activity, KeyEvent.KEYCODE_MENU));
		assertTrue(key(activity, KeyEvent.KEYCODE_SEARCH));
		Game.sync();
		assertEquals(asList("onBackButton()", "onMenuButton()", "onSearchButton()"), Game.engine);
		// Every key must reach the engine on the game thread.
		assertFalse(Game.offThread);
		// Back during play goes to the engine and does not finish the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backWhileUnpackingFinishes() throws Exception {
		Activity activity = Game.create().get();
		// Before the game view exists, back finishes the activity and the engine gets nothing.
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertTrue(Game.engine.isEmpty());
	}

	@Test
	public void touchesReachTheEngineWithPointerIdsAndCoordinates() throws Exception {
		GameView view = Game.view(Game.play());
		int[] one = { 0 };
		int[] two = { 0, 1 };
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, one, 10, 20));
		// Index 1 in the upper byte: the second pointer, id 1, goes down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), two, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, two, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), two, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, one, 12, 22));
		Game.sync();
		// A move reports every pointer. Pointer up ends only the indexed pointer, and the final up
		// ends the pointer that remains.
		assertEquals(asList("onTouchBegin(0, 10, 20)", "onTouchBegin(1, 30, 40)", "onTouchMove(0, 11, 21)",
				"onTouchMove(1, 31, 41)", "onTouchEnd(1, 31, 41)", "onTouchEnd(0, 12, 22)"), Game.engine);
		assertFalse(Game.offThread);
	}

	@Test
	public void gameThreadAndSoundPauseAndResumeWithTheActivity() throws Exception {
		ActivityController<com.telvinix.TwistedLandsShadowTown.MainActivity> controller = Game.create();
		Activity activity = Game.play(controller);
		// a rotation keeps the same activity: recreating it would end the process
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(activity.getApplication().getResources().getConfiguration());
		assertSame(activity, controller.get());
		controller.pause();
		assertTrue(MediaManager.paused);
		// While paused, the game thread must not run this post within 200 ms. It runs once
		// resumed.
		final AtomicBoolean ran = new AtomicBoolean();
		MainActivity.gameThread.post(new Runnable() {
			public void run() {
				ran.set(true);
			}
		});
		Thread.sleep(200);
		assertFalse(ran.get());
		controller.resume();
		Game.sync();
		assertTrue(ran.get());
		assertFalse(MediaManager.paused);
	}

	@Test
	public void touchActionDecoding() throws Exception {
		Game.listen();
		TouchHandler multi = new MultiTouchEventHandler();
		// The action's upper byte is the pointer index; the engine gets that pointer's id.
		multi.handleEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new int[] { 0, 5 }, 1, 2, 3, 4));
		// The multi-touch handler does not take CANCEL.
		assertFalse(multi.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] { 0 }, 1, 2)));

		TouchHandler single = new SingleTouchEventHandler();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// x carries the action's value (DOWN 0, MOVE 2, UP 1), so each event can be traced.
			// The single-touch handler reports id 3 as 0.
			MotionEvent e = touch(action, new int[] { 3 }, action, 9);
			assertTrue(single.onTouchEvent(e));
			single.handleEvent(e);
		}
		// The single-touch handler does not take CANCEL either.
		assertFalse(single.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[] { 0 }, 1, 2)));
		assertEquals(asList("onTouchBegin(5, 3, 4)", "onTouchBegin(0, 0, 9)", "onTouchMove(0, 2, 9)",
				"onTouchEnd(0, 1, 9)"), Game.engine);
	}
}
