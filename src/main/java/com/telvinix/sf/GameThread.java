package com.telvinix.sf;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * The thread the engine runs on. Work posted from other threads (keys, touches, purchase events)
 * runs here in the order it was posted; while the thread is paused it waits for onResume.
 */
public class GameThread extends Thread {
	private final Object lock = new Object();
	private final ArrayList<Runnable> queue = new ArrayList<Runnable>();
	private TouchHandler touchHandler;
	private boolean pauseRequested = false;
	private boolean paused = false;
	private boolean exitRequested = false;
	private boolean exited = false;

	public GameThread() {
		super("GameThread");
	}

	@Override
	public void run() {
		try {
			while (true) {
				Runnable work;
				synchronized (lock) {
					while (true) {
						if (exitRequested)
							return;
						// The pause takes effect here, between two pieces of work.
						paused = pauseRequested;
						lock.notifyAll();
						if (!paused && !queue.isEmpty()) {
							work = queue.remove(0);
							break;
						}
						lock.wait();
					}
				}
				work.run();
			}
		} catch (InterruptedException e) {
		} finally {
			synchronized (lock) {
				exited = true;
				lock.notifyAll();
			}
		}
	}

	public void post(Runnable work) {
		synchronized (lock) {
			queue.add(work);
			lock.notifyAll();
		}
	}

	/**
	 * The handler given here turns the view's touches into engine calls on this thread.
	 */
	public void onViewCreated(GameView view, TouchHandler touchHandler) {
		synchronized (lock) {
			this.touchHandler = touchHandler;
		}
	}

	void onTouchEvent(final MotionEvent event) {
		post(new Runnable() {
			public void run() {
				touchHandler.handleEvent(event);
				event.recycle();
			}
		});
	}

	/**
	 * Returns once the thread has finished the work it was running and waits.
	 */
	public void requestPauseAndWait() {
		synchronized (lock) {
			pauseRequested = true;
			lock.notifyAll();
			while (!paused && !exited) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void onResume() {
		synchronized (lock) {
			pauseRequested = false;
			lock.notifyAll();
		}
	}

	public void requestExitAndWait() {
		synchronized (lock) {
			exitRequested = true;
			lock.notifyAll();
			while (!exited) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
