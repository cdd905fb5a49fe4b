package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UserKeyTest extends SdkTestCase {
    /**
     * Callbacks may arrive on another thread while runUntil polls the size, so the list is
     * copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** Each test starts the server itself, with or without the app's cp id. */
    @Override
    public void startServer() {
    }

    /** Sets the key as the app does and waits for the registration's answer. */
    private void setUserKey(PersistentLocationManager manager, String key) throws Exception {
        // Each callback adds one line. The tests expect the set line first and the registered line
        // second.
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
                // Exactly two events: onUserKeySet and onUserKeyRegistered.
                return events.size() == 2;
            }
        }, 20000));
    }

    /** Starts the SDK as the app does; with a known cp id, waits until its random user key is saved. */
    private PersistentLocationManager start(boolean known) throws Exception {
        // With a known cp id, the cp id is added before the server starts, and the random key's
        // registration is awaited.
        if (known) {
            super.startServer();
            return startAndRegister();
        }
        // Here the server starts without API_KEY, so registration is expected to be refused and
        // nothing is awaited.
        server.start();
        host.service();
        return new PersistentLocationManager(app);
    }

    @Test
    public void keyIsRegisteredAtServer() throws Exception {
        PersistentLocationManager manager = start(true);
        setUserKey(manager, "player-42");

        assertEquals("set player-42", events.get(0));
        // Only the start is compared because the message after true is not checked.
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
        // A refusal marks the app's cp id invalid in the host's account store. It saves no key
        // locally and leaves the server with no keys for the cp id.
        assertFalse(host.service().accountStore.findAppByCpId(API_KEY).isCpIdValid());
        assertNull(app.getSharedPreferences("AppPreferences", 0).getString("USER_KEY", null));
        assertTrue(server.getUserKeys(API_KEY).isEmpty());
    }
}
