package com.ralnevan.android.sdk;

/**
 * Cancels the pending task, if any, and moves the manager's queue on.
 */
class CancelTask implements Runnable {

    final XmppManager xmppManager;

    CancelTask(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void run() {
        // Holding the taskQueue lock means the cancel and the move to the next task happen with no
        // other queue access in between.
        synchronized (xmppManager.taskQueue) {
            if (xmppManager.pendingTask != null) {
                xmppManager.pendingTask.cancel(true);
            }
            xmppManager.runNextTask();
        }
    }

}
