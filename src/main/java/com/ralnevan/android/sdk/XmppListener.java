/*
 * Reacts to XmppManager connection callbacks. A connection error makes sure a reconnect thread
 * exists. A connect or reconnect adds the notification listener again when keepConnected is set
 * and interrupts any live reconnect thread.
 */
package com.ralnevan.android.sdk;

/**
 * A small listener class used to react to XmppManager connection events
 */
class XmppListener implements XmppManager.ConnectionCallback {
    final XmppManager xmppManager;

    XmppListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void onConnected() {
        if (xmppManager.keepConnected) {
            xmppManager.addNotificationListener();
        }

        // The alive check and the interrupt run under threadLock, so no other block holding that
        // lock can run between them.
        synchronized (xmppManager.threadLock) {
            if (xmppManager.reconnectThread.isAlive()) {
                xmppManager.reconnectThread.interrupt();
            }
        }
    }

    @Override
    public void onConnectionError(Exception e) {
        xmppManager.ensureReconnectThread();
    }

    @Override
    public void onReconnected() {
        if (xmppManager.keepConnected) {
            xmppManager.addNotificationListener();
        }

        // Same steps as onConnected, under the same lock.
        synchronized (xmppManager.threadLock) {
            if (xmppManager.reconnectThread.isAlive()) {
                xmppManager.reconnectThread.interrupt();
            }
        }
    }
}
