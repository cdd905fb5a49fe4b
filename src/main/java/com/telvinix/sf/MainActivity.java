/*
 * Hosts the game screen: it loads the native "game" library and places a GameView inside a
 * FrameLayout. The game thread, touch handler and display metrics live in static fields that
 * outlive any single activity instance. Lifecycle and key events are handed to the game thread and
 * MediaManager, and static helpers let other code post work to the UI thread or swap the view
 * shown.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;

public abstract class MainActivity extends Activity {
	private GameView gameView = null;
	public static GameThread gameThread;
	private FrameLayout frameLayout;
	private static TouchHandler touchHandler;
	public static DisplayMetrics metrics;

	/**
	 * Current instance for the static helpers. It is cleared in onDestroy, so post and
	 * setGameMainView do nothing after that.
	 */
	private static MainActivity self = null;

	static {
		System.loadLibrary("game");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "Cracked ~Vanta~", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);

		self = this;

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Because the field is static, the metrics are measured once per process and kept when the
		// activity is recreated.
		if (metrics == null) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		// API level 5 and above gets the multi-pointer handler; the choice is made once and then
		// reused.
		if (touchHandler == null) {
			if (isMultitouchSupported()) {
				touchHandler = new MultiTouchEventHandler();
			} else {
				touchHandler = new SingleTouchEventHandler();
			}
		}

		Init();
	}

	protected void Init() {
		// The thread is started only once. A recreated activity reuses it and simply hands it the
		// new view.
		if (gameThread == null) {
			gameThread = new GameThread();
			gameThread.start();
		}

		frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		gameView = new GameView(this, touchHandler);
		frameLayout.addView(gameView);
		gameThread.onViewCreated(gameView, touchHandler);
		MediaManager.onCreate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (gameThread != null)
			gameThread.requestExitAndWait();

		self = null;

		// Ends the process, which also clears every static field, so the next launch builds the
		// thread, metrics and handler from scratch.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		if (gameThread != null) {
			MediaManager.onPause();
			gameThread.requestPauseAndWait();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (gameThread != null) {
			MediaManager.onResume();
			gameThread.onResume();

			// Passing null puts this activity's own GameView back into the frame if other content
			// replaced it.
			setGameMainView(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (gameThread == null)
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Key handling runs on the game thread, not the UI thread, because it is posted there.
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onBackButton();
				}
			});
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onMenuButton();
				}
			});
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			gameThread.post(new Runnable() {
				public void run() {
					CAndroidApplication.onSearchButton();
				}
			});
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void stopGame() {
		gameThread.requestExitAndWait();
		finish();
	}

	public File getExternalFilesDir() {

		File dataDir = null;

		// From API 8 the platform's app-specific external directory is used. Older systems get the
		// same path built by hand and created if missing.
		if (Build.VERSION.SDK_INT >= 8) {
			dataDir = getExternalFilesDir(null);
		} else {
			String dataPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ getPackageName() + "/files";

			dataDir = new File(dataPath);

			if (!dataDir.exists()) {
				dataDir.mkdirs();
			}
		}

		return dataDir;
	}

	public static boolean isMultitouchSupported() {
		return Build.VERSION.SDK_INT > 4;
	}

	public static void post(Runnable runnable) {
		if (self != null && self.frameLayout != null) {
			synchronized (self.frameLayout) {
				self.frameLayout.post(runnable);
			}
		}
	}

	public static MainActivity self() {
		return self;
	}

	/**
	 * 
	 * @param gameView
	 *            use null to set gameView
	 */
	public static void setGameMainView(View gameView) {
		if (self != null && gameThread != null) {
			if (gameView == null) {
				gameView = self.gameView;
			}

			// The frame is cleared and refilled only when the view is not already its child, so
			// repeated calls with the current view change nothing.
			if (gameView.getParent() != self.frameLayout) {
				self.frameLayout.removeAllViews();
				self.frameLayout.addView(gameView);
			}
		}
	}

}
