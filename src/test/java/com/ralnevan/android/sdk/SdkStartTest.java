package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    static final String API_KEY = "3f2b8c4e-9d1a-4e7b-8c5f-6a0d2e9b7c14";

    private PushServer server;
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new PushServer(5222);
        server.addCpId(API_KEY);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startRegistersCpIdAndRandomUserKey() throws Exception {
        host.service();
        new PersistentLocationManager(app);
        final SharedPreferences prefs = app.getSharedPreferences("AppPreferences", 0);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("USER_KEY", null) != null;
            }
        }, 20000));
        assertEquals(API_KEY, prefs.getString("REGISTERED_CP_ID", null));
        String deviceId = app.getSharedPreferences("SdkPreferences", 0).getString("DEVICE_ID", null);
        assertEquals(prefs.getString("USER_KEY", null), server.getUserKey(API_KEY, deviceId));
        assertNotNull(app.getSharedPreferences("SdkPreferences", 0).getString("XMPP_USERNAME", null));
    }
}
