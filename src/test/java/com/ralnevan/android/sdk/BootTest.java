package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class BootTest extends SdkTestCase {
    @Test
    public void bootSetsStartupAlarmThatRecordsRebootStartsServiceAndSendsStatistics() throws Exception {
        // the app ran before the reboot: registered, with a notification shown
        startAndRegister();
        Intent show = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION", Uri.parse("notif://n1"));
        show.putExtra("NOTIFICATION_ID", "n1");
        show.putExtra("NOTIFICATION_CP_ID", API_KEY);
        show.putExtra("NOTIFICATION_TITLE", "Hello");
        show.putExtra("NOTIFICATION_TICKER", "Hello");
        show.putExtra("NOTIFICATION_DETAILS", "Hello there");
        app.sendBroadcast(show);
        host.step();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        ShadowAlarmManager.ScheduledAlarm startup = alarm("STARTUP_DELAY_ALARM_ACTION");
        long delay = startup.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay >= 60000 && delay <= 180000);

        startup.operation.send();
        host.step();
        boolean serviceStarted = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            serviceStarted |= intent.getStringExtra("SERVICE_ACTION") == null;
        }
        assertTrue(serviceStarted);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !server.getDeviceStatistics().isEmpty() && !server.getNotificationStatistics().isEmpty();
            }
        }, 20000));
        String stats = server.getNotificationStatistics().get(0);
        assertTrue(stats, stats.contains("reboot"));
        assertEquals(1, server.getDeviceStatistics().size());
    }
}
