package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LocationServiceConnection implements ServiceConnection {
	final PersistentLocationManager owner;

	/**
	 * @param locationManager The owning location tracking manager
	 */
	LocationServiceConnection(PersistentLocationManager locationManager) {
		this.owner = locationManager;
	}

	/**
	 * @param serviceName The component name of the connected service
	 * @param service The binder instance which can access the MainService interface
	 */
	@Override
	public void onServiceConnected(ComponentName serviceName, IBinder service) {
		owner.mainService = IMainService.MainServiceStub.asInterface(service);

		owner.executor.submit(new Runnable() {
			@Override
			public void run() {
				// Runs queued tasks one at a time under the monitor and unbinds once the queue is
				// empty; it stops early if the service disconnects.
				do {
					synchronized(owner.monitor) {
						if (owner.mainService == null)
							return;

						if (owner.pendingTasks.size() > 0) {
							Runnable runnable = owner.pendingTasks.poll();
							
							if (runnable != null)
								runnable.run();
						}

						if (owner.pendingTasks.size() == 0) {
							owner.context.unbindService(owner.serviceConnection);
							return;
						}
					}
				} while (owner.pendingTasks.size() > 0);
			}
		});
	}

	/**
	 * @param componentName The component name of the disconnected service
	 */
	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		synchronized(owner.monitor) {
			owner.mainService = null;
		}

		owner.executor.submit(new Runnable() {
			@Override
			public void run() {
				synchronized(owner.monitor) {
					// Binds again only when tasks are still waiting.
					if (owner.pendingTasks.size() > 0)
						owner.bindMainService(owner.context);
				}
			}
		});
	}
}
