package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class UserKeyTest {
    static final String API_KEY = "3f2b8c4e-9d1a-4e7b-8c5f-6a0d2e9b7c14";

    private PushServer server = new PushServer(5222);
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sets the key as the app does and waits for the registration's answer. */
    private void setUserKey(PersistentLocationManager manager, String key) throws Exception {
        manager.setUserKey(key, new PersistentLocationManager.SetUserKeyListener() {
            public void onUserKeySet(String userKey) {
                events.add("set " + userKey);
            }

            public void onUserKeyRegistered(String userKey, boolean registered, String message) {
                events.add("registered " + userKey + " " + registered + " " + message);
            }
        });
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == 2;
            }
        }, 20000));
    }

    /** Starts the SDK as the app does; with a known cp id, waits until its random user key is saved. */
    private PersistentLocationManager start(boolean known) throws Exception {
        if (known) {
            server.addCpId(API_KEY);
        }
        server.start();
        host.service();
        PersistentLocationManager manager = new PersistentLocationManager(app);
        final SharedPreferences prefs = app.getSharedPreferences("AppPreferences", 0);
        assertTrue(!known || host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("USER_KEY", null) != null;
            }
        }, 20000));
        return manager;
    }

    @Test
    public void keyIsRegisteredAtServer() throws Exception {
        PersistentLocationManager manager = start(true);
        setUserKey(manager, "player-42");

        assertEquals("set player-42", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("registered player-42 true"));
        assertEquals("player-42", manager.getUserKey());
        String deviceId = app.getSharedPreferences("SdkPreferences", 0).getString("DEVICE_ID", null);
        assertEquals("player-42", server.getUserKey(API_KEY, deviceId));
        assertEquals("player-42", app.getSharedPreferences("AppPreferences", 0).getString("USER_KEY", null));
    }

    @Test
    public void refusedCpIdMarksRegistrationInvalid() throws Exception {
        setUserKey(start(false), "player-7");

        assertEquals("registered player-7 false Unknown cp id " + API_KEY, events.get(1));
        assertFalse(host.service().accountStore.findAppByName(API_KEY).isCpIdValid());
        assertNull(app.getSharedPreferences("AppPreferences", 0).getString("USER_KEY", null));
        assertTrue(server.getUserKeys(API_KEY).isEmpty());
    }
}
