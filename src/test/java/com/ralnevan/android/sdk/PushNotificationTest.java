package com.ralnevan.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 5 and 6: a pushed notification is posted and acknowledged; its click and clear. */
public class PushNotificationTest extends SdkTestCase {
    /**
     * Field initializers run after the superclass constructor, so app must already be set there.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Pushes the message every two seconds until the server holds its ack. */
    private boolean pushUntilAcked(final String id, final String xml) throws Exception {
        // A one-element array lets the callback move the next push time. Starting at 0 makes the
        // first push happen at once.
        final long[] next = { 0 };
        boolean acked = host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (server.getAcks().contains(id)) {
                    return true;
                }
                // The retry is scheduled two seconds out only when the push reached at least one
                // receiver (count > 0). Otherwise it is tried again on the next poll.
                if (System.currentTimeMillis() > next[0] && server.push(API_KEY, xml) > 0) {
                    next[0] = System.currentTimeMillis() + 2000;
                }
                return false;
            }
        }, 30000);
        // The extra step lets work queued alongside the ack run before the caller asserts.
        host.step();
        return acked;
    }

    @Test
    public void pushedNotificationIsPostedWithSettingsAndAcked() throws Exception {
        Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_ALL);
        Notifier.setLedColor(app, 0xff00ff00);
        Notifier.setLedPattern(app, 300, 100);
        Notifier.setSound(app, Uri.parse("content://sounds/ding"));
        Notifier.setVibrationPattern(app, new long[] { 0, 200, 100 });
        host.service();
        new PersistentLocationManager(app).startService();

        // The markup is entity-escaped so it survives the XML. The posted texts expect the tags
        // stripped, e.g. "Big <i>news</i>" becomes "Big news".
        assertTrue(pushUntilAcked("n1", "<messageXml><notificationId>n1</notificationId>"
                + "<promotionSubject>&lt;b&gt;Sale&lt;/b&gt;</promotionSubject>"
                + "<promotionBody>Big &lt;i&gt;news&lt;/i&gt;</promotionBody><cpId>" + API_KEY + "</cpId></messageXml>"));

        // Under GROUP_ALL the notification is looked up by id -2.
        Notification n = notifications.getNotification(-2);
        assertNotNull(n);
        assertEquals("Big news", n.tickerText.toString());
        assertEquals("Sale", shadowOf(n).getContentTitle().toString());
        assertEquals("Big news", shadowOf(n).getContentText().toString());
        assertEquals(0xff00ff00, n.ledARGB);
        // setLedPattern(app, 300, 100) takes the off time first: ledOffMS 300, ledOnMS 100.
        assertEquals(300, n.ledOffMS);
        assertEquals(100, n.ledOnMS);
        assertEquals(Uri.parse("content://sounds/ding"), n.sound);
        assertArrayEquals(new long[] { 0, 200, 100 }, n.vibrate);
        // With LED, sound and vibration all set explicitly, no system defaults are mixed in.
        assertEquals(0, n.defaults);
    }

    /**
     * The data URI carries the API key and the id; the extras are what the receiver reads.
     */
    static Intent showNotification(String id, String component, String actionName, String url) {
        Intent intent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION",
                Uri.parse("notif://notification.push.example/" + API_KEY + "/" + id));
        intent.putExtra("NOTIFICATION_ID", id);
        intent.putExtra("NOTIFICATION_CP_ID", API_KEY);
        intent.putExtra("NOTIFICATION_TITLE", "Title " + id);
        intent.putExtra("NOTIFICATION_DETAILS", "Details " + id);
        intent.putExtra("NOTIFICATION_TICKER", "Ticker " + id);
        // An empty url means no link. A null actionName means no app action.
        intent.putExtra("NOTIFICATION_URL", url);
        intent.putExtra("NOTIFICATION_ACTION_COMPONENT", component);
        intent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
        return intent;
    }

    @Test
    public void nothingIsPostedWhileDeliveryIsOff() throws Exception {
        host.service();
        PersistentLocationManager manager = new PersistentLocationManager(app);
        manager.setNotificationsDelivery(false);
        app.sendOrderedBroadcast(showNotification("off1", "details", null, ""), null);
        host.step();
        // While delivery is off the broadcast posts nothing. Turning it back on applies to the
        // next broadcast.
        assertEquals(0, notifications.size());

        manager.setNotificationsDelivery(true);
        app.sendOrderedBroadcast(showNotification("on1", "details", null, ""), null);
        host.step();
        assertEquals(1, notifications.size());
    }

    @Test
    public void clickOpensDetailsAndClearRecordsClear() throws Exception {
        app.sendOrderedBroadcast(showNotification("c1", "details", null, "http://example.com/"), null);
        // No host or service is needed here; idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getAllNotifications().get(0);

        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("c1", details.getStringExtra("NOTIFICATION_ID"));
        assertEquals("Title c1", details.getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("Details c1", details.getStringExtra("NOTIFICATION_DETAILS"));
        assertEquals("http://example.com/", details.getStringExtra("NOTIFICATION_URL"));

        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The click recorded view. The delete intent records clear, which ends the record and
        // hands it over like close.
        assertEquals("[[display, view, clear]]", NotificationStatisticsTest.handedToService(app));
    }

    @Test
    public void notificationComponentOpensUrlOrAppAction() throws Exception {
        // A fake activity whose filter matches the action, DEFAULT category and "notif" scheme
        // lets the app-action intent resolve.
        ComponentName offer = new ComponentName(app, "com.welberex.TwistedLands.OfferActivity");
        IntentFilter filter = new IntentFilter("com.welberex.TwistedLands.OFFER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("notif");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(offer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(offer, filter);
        Intent own = showNotification("a1", "notification", "com.welberex.TwistedLands.OFFER", "");
        own.putExtra("NOTIFICATION_ACTION_DATA", "42");
        app.sendOrderedBroadcast(own, null);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendOrderedBroadcast(showNotification("u1", "notification", null, "http://example.com/offer"), null);
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : notifications.getAllNotifications()) {
            // Both notifications are clicked in whatever order they were posted, so the started
            // activities below are sorted by scheme.
            n.contentIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent first = shadowOf(app).getNextStartedActivity();
        Intent second = shadowOf(app).getNextStartedActivity();
        Intent url = "http".equals(first.getScheme()) ? first : second;
        Intent action = url == first ? second : first;
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("http://example.com/offer"), url.getData());
        assertTrue(url.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(offer, action.getComponent());
        // The action data "42" ends up as the last path segment of the data URI.
        assertEquals("notif://notification.pushvendor.example/42", action.getDataString());
    }
}
