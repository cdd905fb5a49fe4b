package com.ralnevan.android.sdk;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Starts a reconnect on the XmppManager after the connection closes.
 */
class XmppConnectionListener implements ConnectionListener {

    final XmppManager xmppManager;

    XmppConnectionListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void connectionClosed() {
        // A normal close only leads to a reconnect while the manager keeps the connection.
        // Otherwise the close is left as it is.
        if (xmppManager.keepConnected) {
            if (xmppManager.connection != null && xmppManager.connection.isConnected()) {
                xmppManager.connection.disconnect();
            }
            xmppManager.ensureReconnectThread();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // A close on error always schedules a reconnect, whatever keepConnected says.
        if (xmppManager.connection != null && xmppManager.connection.isConnected()) {
            xmppManager.connection.disconnect();
        }
        xmppManager.ensureReconnectThread();
    }

    /**
     * Reconnects are run by the manager, so these library callbacks do nothing.
     */
    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

}
