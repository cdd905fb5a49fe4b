package com.telvinix.sf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches the launcher activity as a fresh process would and reads the lines the
 * engine stand-in prints through System.out.
 */
public class Game {
	/** The engine's lines since the last launch, without the "engine: " prefix. */
	public static final List<String> engine = Collections.synchronizedList(new ArrayList<String>());
	/** Set when an engine line came from a thread other than the game thread. */
	public static volatile boolean offThread;

	/**
	 * Autoflushes every line to the wrapped stream. Lines starting with "engine: " are also
	 * recorded.
	 */
	static class Tee extends PrintStream {
		Tee(PrintStream out) {
			super(out, true);
		}

		@Override
		public void println(String line) {
			if (line != null && line.startsWith("engine: ")) {
				// 8 is the length of "engine: ".
				engine.add(line.substring(8));
				// Once set, this stays true until listen clears it.
				offThread |= Thread.currentThread() != MainActivity.gameThread;
			}
			super.println(line);
		}
	}

	/** Starts recording the engine's lines afresh; MainActivity's class initializer loads the engine. */
	public static void listen() throws ClassNotFoundException {
		// Loads the engine before output is captured, so its loading lines are not recorded.
		Class.forName(MainActivity.class.getName());
		// Wraps only once. Repeated launches would otherwise chain tees and record each line more
		// than once.
		if (!(System.out instanceof Tee))
			System.setOut(new Tee(System.out));
		engine.clear();
		offThread = false;
	}

	/** Creates the launcher activity; the game thread of an earlier launch ends as onDestroy ends it. */
	public static ActivityController<com.telvinix.TwistedLandsShadowTown.MainActivity> create() throws Exception {
		// Ends the earlier launch's game thread so that its lines cannot land in the new
		// recording.
		if (MainActivity.gameThread != null) {
			MainActivity.gameThread.requestExitAndWait();
			MainActivity.gameThread = null;
		}
		listen();
		return Robolectric.buildActivity(com.telvinix.TwistedLandsShadowTown.MainActivity.class).create();
	}

	/** Takes a created activity to resumed and waits for the unpack to end in the game view. */
	public static <T extends Activity> T play(ActivityController<T> controller) throws Exception {
		final T activity = controller.start().postCreate(null).resume().visible().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return view(activity) != null;
			}
		});
		return activity;
	}

	public static com.telvinix.TwistedLandsShadowTown.MainActivity play() throws Exception {
		return play(create());
	}

	/** The game view when the activity shows it, else null. */
	public static GameView view(Activity activity) {
		View frame = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (frame instanceof FrameLayout && ((FrameLayout) frame).getChildAt(0) instanceof GameView)
			return (GameView) ((FrameLayout) frame).getChildAt(0);
		return null;
	}

	/** Runs the main looper until done holds (background threads post to it). */
	public static void until(Callable<Boolean> done) throws Exception {
		// Allows up to 1000 rounds with 10 ms of sleep each, about 10 seconds, before the
		// assertion fails.
		for (int i = 0; !done.call(); i++) {
			assertTrue(i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Returns once the game thread has run all work posted before. */
	public static void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The game thread runs its posts in order, so the latch opens only after earlier work. The
		// wait fails after 5 seconds, for example while the thread is paused.
		MainActivity.gameThread.post(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
