package com.ralnevan.android.sdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ConnectionTest extends SdkTestCase {
    static final String MESSAGE = "<messageXml><notificationId>n-1</notificationId><cpId>" + API_KEY
            + "</cpId><promotionSubject>News</promotionSubject><promotionBody>Hi</promotionBody></messageXml>";
    private final SharedPreferences sdkPrefs = app.getSharedPreferences("SdkPreferences", 0);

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
