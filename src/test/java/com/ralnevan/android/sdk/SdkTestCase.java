package com.ralnevan.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import host.AndroidHost;
import pushserver.PushServer;

/** The push server with the app's cp id, the Android host and the app, as the SDK's tests share them. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Added to the server as a known cp id before each test. Tests expect the SDK to save it as
     * REGISTERED_CP_ID.
     */
    static final String API_KEY = "3f2b8c4e-9d1a-4e7b-8c5f-6a0d2e9b7c14";

    final PushServer server = new PushServer(5222);
    final AndroidHost host = new AndroidHost();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * UserKeyTest overrides this so that it can start the server with or without the cp id.
     */
    @Before
    public void startServer() throws Exception {
        server.addCpId(API_KEY);
        server.start();
    }

    @After
    public void stopServer() {
        host.shutDown();
        server.stop();
    }

    /** Starts the SDK as the app does and waits until its random user key is saved. */
    PersistentLocationManager startAndRegister() throws Exception {
        host.service();
        PersistentLocationManager manager = new PersistentLocationManager(app);
        final SharedPreferences prefs = app.getSharedPreferences("AppPreferences", 0);
        // Fails the test if the key is still unsaved when runUntil reaches its 20000 limit.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("USER_KEY", null) != null;
            }
        }, 20000));
        return manager;
    }

    /** The alarm set for this action (the last, if more than one). */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        // A later match overwrites an earlier one, so the last alarm scheduled for the action
        // wins. The result is null when no alarm matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }
}
