package com.ralnevan.android.sdk;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugH5Test {
    @Test
    public void debug() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = PushNotificationTest.showNotification("d1", "details", null, "");
        System.out.println("DBG receivers " + shadowOf(app).getReceiversForIntent(i));
        System.out.println("DBG registered " + shadowOf(app).getRegisteredReceivers().size());
        try {
            new MainReceiver().onReceive(app, i);
        } catch (Throwable t) { t.printStackTrace(System.out); }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG posted " + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
