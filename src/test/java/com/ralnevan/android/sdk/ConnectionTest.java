package com.ralnevan.android.sdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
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
public class ConnectionTest {
    static final String API_KEY = "3f2b8c4e-9d1a-4e7b-8c5f-6a0d2e9b7c14";
    static final String MESSAGE = "<messageXml><notificationId>n-1</notificationId><cpId>" + API_KEY
            + "</cpId><promotionSubject>News</promotionSubject><promotionBody>Hi</promotionBody></messageXml>";

    private PushServer server;
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sdkPrefs = app.getSharedPreferences("SdkPreferences", 0);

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
    public void startKeepsConnectionWhileDeliveryIsOn() throws Exception {
        final XmppManager xmpp = host.service().xmppManager;
        PersistentLocationManager manager = new PersistentLocationManager(app);
        manager.startService();
        final String deviceId = sdkPrefs.getString("DEVICE_ID", null);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.isAuthenticated() && server.getUserKey(API_KEY, deviceId) != null;
            }
        }, 30000));
        assertTrue(server.getAccounts().contains(sdkPrefs.getString("XMPP_USERNAME", null)));
        assertTrue(sdkPrefs.getString("XMPP_PASSWORD", null) != null);

        Thread.sleep(500);
        host.step();
        assertTrue(xmpp.isAuthenticated());
        assertTrue(server.push(API_KEY, MESSAGE) > 0);

        manager.setNotificationsDelivery(false);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !xmpp.isAuthenticated();
            }
        }, 20000));
    }

    @Test
    public void refusedCredentialsAreReplacedByNewAccount() throws Exception {
        sdkPrefs.edit().putString("XMPP_USERNAME", "stale").putString("XMPP_PASSWORD", "stale").commit();
        final XmppManager xmpp = host.service().xmppManager;
        new PersistentLocationManager(app).startService();

        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !sdkPrefs.contains("XMPP_USERNAME");
            }
        }, 20000));
        // the failed login leaves its task to the queue's timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.isAuthenticated() && sdkPrefs.contains("XMPP_USERNAME");
            }
        }, 30000));
        String username = sdkPrefs.getString("XMPP_USERNAME", null);
        assertNotEquals("stale", username);
        assertTrue(server.getAccounts().contains(username));
    }
}
