package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import host.AndroidHost;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private PushServer server;
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new PushServer(5222);
        server.addCpId(SdkStartTest.API_KEY);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bootSetsStartupAlarmThatRecordsRebootStartsServiceAndSendsStatistics() throws Exception {
        // the app ran before the reboot: registered, with a notification shown
        host.service();
        new PersistentLocationManager(app);
        final SharedPreferences prefs = app.getSharedPreferences("AppPreferences", 0);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("USER_KEY", null) != null;
            }
        }, 20000));
        Intent show = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION", Uri.parse("notif://n1"));
        show.putExtra("NOTIFICATION_ID", "n1");
        show.putExtra("NOTIFICATION_CP_ID", SdkStartTest.API_KEY);
        show.putExtra("NOTIFICATION_TITLE", "Hello");
        show.putExtra("NOTIFICATION_TICKER", "Hello");
        show.putExtra("NOTIFICATION_DETAILS", "Hello there");
        app.sendBroadcast(show);
        host.step();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm startup = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("STARTUP_DELAY_ALARM_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                startup = alarm;
            }
        }
        long delay = startup.triggerAtTime - System.currentTimeMillis();
        assertTrue(delay >= 60000 && delay <= 180000);

        // delivered once, as Android does (Robolectric hands an explicit broadcast to each filter)
        new MainReceiver().onReceive(app, shadowOf(startup.operation).getSavedIntent());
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
