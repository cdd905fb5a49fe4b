/*
 * Registers user keys for apps through the XMPP manager and keeps resending them until they
 * succeed, fail with an error that is not retried, or a newer request for the same cp id succeeds.
 * setUserKey stamps each request with the current time. sendRegistration issues the request and
 * wires a completion listener and connection callbacks to it. Failures are rescheduled on the
 * handler or parked in pendingQueue, and drainQueue resends the parked requests after a request
 * ends or on connect. lastTimestamps holds the stamp of the newest successful request per cp id,
 * so stale replies, retries and timeouts are ignored.
 */
package com.ralnevan.android.sdk;

import android.os.Handler;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * We store user keys persistently but we need to register them again when all error conditions
 * have cleared. For now, this includes reconnecting to the server.
 * 
 * This class intercepts user key registrations and registers those again on connection errors.
 */
class UserKeyRegistrar implements XmppManager.ConnectionCallback {
	private XmppManager xmppManager;
	private AppRegistry registrationStore;
	private String deviceId;
	private Handler handler;

	/**
	 * Holds the timestamp of the latest successful registration per cp id. It starts at 0, so the
	 * first request always counts as newer.
	 */
	private ConcurrentHashMap<String, Long> lastTimestamps = new ConcurrentHashMap<String, Long>();
	/**
	 * Guarded by its own monitor, not by lock.
	 */
	private Queue<PendingRegistration> pendingQueue = new LinkedList<PendingRegistration>();
	
	private MainService.SettingsListener statusListener;
	private static List<Integer> knownErrorCodes = new KnownErrorCodes();
    /**
     * Read from the end, indexed by the decremented retriesLeft. A request starting at 13 retries
     * after 10 seconds six times, then after 5 minutes six times, then after 30 minutes at index
     * 0.
     */
    private static final long[] RETRY_DELAYS_SECONDS = { 30 * 60, 5 * 60, 5 * 60, 5 * 60, 5 * 60, 5 * 60, 5 * 60, 10, 10, 10, 10, 10, 10 };

	private class PendingRegistration {
		public XmppManager.SdkAppRegistrationCompletedListener registrationListener;
		public ISetUserKeyListener userKeyListener;
		int retriesLeft;
		public boolean forceUpdate;
		public String userKey;
		public String cpId;
		public boolean completed;
		public long timestamp;
	}

	/**
	 * Monitor that serializes request creation with the success handling that updates
	 * lastTimestamps.
	 */
	final Integer lock = new Integer(6712054);

	/**
	 * @param xmppManager A helper class for XMPP protocol functions.
	 * @param registrationStore The currently stored user registrations
	 * @param deviceId The device id sent with each registration
	 * @param handler Used to schedule retries
	 * @param statusListener Used to update the status UI.
	 */
	public UserKeyRegistrar(XmppManager xmppManager, AppRegistry registrationStore, String deviceId, Handler handler, MainService.SettingsListener statusListener) {
		this.xmppManager = xmppManager;
		this.registrationStore = registrationStore;
		this.deviceId = deviceId;
		this.handler = handler;
		this.statusListener = statusListener;
	}

	/**
	 * An unknown cp id returns without contacting the server or any listener.
	 */
	private void sendRegistration(final PendingRegistration pending) throws RemoteException {
		final AppRegistration registration = registrationStore.findAppByCpId(pending.cpId);
		if (registration == null)
			return;

		// Seeds the entry so later lastTimestamps.get calls for this cp id never return null,
		// which would fail when compared with a long.
		if (!lastTimestamps.containsKey(pending.cpId))
			lastTimestamps.put(pending.cpId, 0L);

		registration.setPendingUserKey(pending.userKey);

		pending.registrationListener = new XmppManager.SdkAppRegistrationCompletedListener() {
			@Override
			public void onRegistrationCompleted(String cpId, String newUserKey, String deviceId, boolean isSuccess, int errorCode, String errorMessage) {	
				pending.completed = true;
				boolean isPending = false;

				try {
					if (isSuccess) {
						synchronized (lock) {
							// Ignores a success from a request older than one already accepted.
							// For example, replies for stamps 100 and then 90 leave the key from
							// 100.
							if (pending.timestamp > lastTimestamps.get(cpId)) {
								lastTimestamps.put(cpId, pending.timestamp);
								AppRegistration registration = registrationStore.findAppByCpId(cpId);
								
								registration.setUserKey(newUserKey);

								// a registration marked invalid becomes valid again and
								// the listeners get its current settings

								if (!registration.isCpIdValid()) {
									registration.setCpIdIsValid(true);
									registrationStore.saveApp(registration);
									statusListener.onAccountDeliveryChanged(cpId, registration.getSettings().isDoLocationUpdates(), 0);
									statusListener.onAccountSettingChanged(cpId, registration.getSettings().isDeliverNotifications());
								}
								else {
									registrationStore.saveApp(registration);
								}
							}
						}
					}
					else {
						// A retryable failure is one whose code is not in the known list and that
						// has no message text. For example, code 500 with an empty message is
						// retried, while 1001 is dropped. Once retries run out, the request waits
						// in the queue for the next drain.
						if (!knownErrorCodes.contains(errorCode) && (errorMessage == null || errorMessage.trim().length() <= 0)) {
							// scenario: error condition that can be retried
							if (pending.retriesLeft > 0) {
								pending.retriesLeft--;
								isPending = true;
								scheduleRetry(pending);
							}
							else {
								isPending = true;
								synchronized (pendingQueue) {
									pendingQueue.offer(pending);
								}
							}
						}
						else if (errorCode == 2003) {
							// the server does not accept the cp id: mark the registration invalid
							AppRegistration registration = registrationStore.findAppByCpId(cpId);
							registration.setCpIdIsValid(false);
							registrationStore.saveApp(registration);
							statusListener.onAccountDeliveryChanged(cpId, registration.getSettings().isDoLocationUpdates(), 0);
							statusListener.onAccountSettingChanged(cpId, registration.getSettings().isDeliverNotifications());
						}
						else {
							// scenario: error condition that cannot be retried
						}
					}

					// The caller's listener hears every outcome, including failures that will
					// still be retried.
					if (pending.userKeyListener != null)
						pending.userKeyListener.onUserKeyRegistered(newUserKey,	isSuccess, errorMessage);

					// Parked requests are resent only once this request has finished, either by
					// success or by a final failure. A request still retrying does not trigger a
					// drain.
					if (!isPending) {
						drainQueue();
					}
				}
				catch (RemoteException e) {
					// A listener that fails does not hold back the queued requests.
					if (!isPending) {
						drainQueue();
					}
				}
			}
		};

		// Reset on every send, because retries and timeouts reuse the same pending object.
		pending.completed = false;
		xmppManager.registerUserKey(pending.cpId, pending.userKey, deviceId, pending.forceUpdate, pending.registrationListener, new XmppManager.ConnectionCallback() {
			@Override
			public void onConnected() {
				// Each connection outcome costs one retry and starts the 10-second timeout check.
				pending.retriesLeft--;
				scheduleTimeout(pending);
			}

			@Override
			public void onConnectionError(Exception e) {
				pending.retriesLeft--;
				scheduleTimeout(pending);
			}

			@Override
			public void onReconnected() {
				pending.retriesLeft--;
				scheduleTimeout(pending);
			}
		});

		// Called right after the request is handed off, before any reply arrives.
		if (pending.userKeyListener != null)
			pending.userKeyListener.onUserKeySet(pending.userKey);
	}

	private void scheduleTimeout(final PendingRegistration pending) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Acts only if no reply has arrived and no newer request has succeeded. It reports
				// a timeout to the listener, then sends again.
				if (pending.timestamp > lastTimestamps.get(pending.cpId) && !pending.completed) {
					try {
						if (pending.userKeyListener != null)
							pending.userKeyListener.onUserKeyRegistered(pending.userKey, false, "The user key registration request has timed out.");
					}
					catch (RemoteException e) {}
	
					try {
						sendRegistration(pending);
					}
					catch (RemoteException e) {
						synchronized (pendingQueue) {
							pendingQueue.offer(pending);
						}
					}
				}
			}
		}, 10000L);
	}
	
	private void scheduleRetry(final PendingRegistration pending) {
		// retriesLeft was decremented and checked positive just before this call, so the index
		// lies between 0 and 12.
		long retryDelay = RETRY_DELAYS_SECONDS[pending.retriesLeft] * 1000;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pending.timestamp > lastTimestamps.get(pending.cpId)) {
					try {
						sendRegistration(pending);
					}
					catch (RemoteException e) {
						synchronized (pendingQueue) {
							pendingQueue.offer(pending);
						}
					}
				}
			}
		}, retryDelay);
	}

	/**
	 * Sends each queued request once with retriesLeft forced to 0, so a later retryable failure
	 * parks it again instead of scheduling a delay.
	 */
	private void drainQueue() {
		List<PendingRegistration> failedRegistrations = new Vector<PendingRegistration>();

		// drain the queue of all pending user key registrations
		while (pendingQueue.size() > 0) {
			PendingRegistration pendingRegistration;
			synchronized (pendingQueue) {
				pendingRegistration = pendingQueue.poll();
			}

			if (pendingRegistration != null) {
				try {
					pendingRegistration.retriesLeft = 0;
					sendRegistration(pendingRegistration);
				}
				catch (RemoteException e) {
					// Requests whose send threw are collected and re-added only after the loop, so
					// one drain never resends them.
					failedRegistrations.add(pendingRegistration);
				}
			}

			synchronized (pendingQueue) {
				if (pendingQueue.size() == 0) 
					break;
			}
		}

		synchronized (pendingQueue) {
			pendingQueue.addAll(failedRegistrations);
		}
	}

	@Override
	public void onConnected() {
		drainQueue();
	}

	@Override
	public void onReconnected() {
		
	}

	@Override
	public void onConnectionError(Exception e) {	
	}
	
	public void onShutdown() {
		
	}

	/**
	 * Each call creates a separate request with the full retry budget. Successive calls for one cp
	 * id are ordered by their timestamps.
	 */
	public void setUserKey(final String cpId, final String userKey, boolean forceUpdate, final ISetUserKeyListener listener) throws RemoteException {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			
			PendingRegistration pendingRegistration = new PendingRegistration();
			pendingRegistration.cpId = cpId;
			pendingRegistration.userKey = userKey;
			pendingRegistration.forceUpdate = forceUpdate;
			pendingRegistration.timestamp = now;
			pendingRegistration.userKeyListener = listener;
			pendingRegistration.retriesLeft = RETRY_DELAYS_SECONDS.length;

			sendRegistration(pendingRegistration);
		}
	}

	public void refreshRegistrations() {
		for (AppRegistration registration: registrationStore.getApps()) {
			// Resends every app whose pending key differs from its confirmed key, without force
			// and without a listener. Send failures are ignored here.
			if (!registration.getUserKey().equals(registration.getPendingUserKey())) {
				try {
					setUserKey(registration.getCpId(), registration.getPendingUserKey(), false, null);
				}
				catch (RemoteException e) {
				}
			}
		}
	}
}
