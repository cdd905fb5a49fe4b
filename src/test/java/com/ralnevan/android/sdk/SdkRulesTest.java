package com.ralnevan.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

public class SdkRulesTest extends SdkTestCase {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One worker thread runs submitted tasks one at a time, off the main looper. start() has
     * nothing to do.
     */
    private final MainService.TaskRunner runner = new MainService.TaskRunner() {
        public Future<?> submit(Runnable task) {
            return executor.submit(task);
        }

        public void start() {
        }
    };
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @After
    public void stop() {
        // shutdownNow interrupts a task still sleeping so it cannot outlive the test.
        executor.shutdownNow();
    }

    private static AppRegistration registration(String cpId, boolean valid, boolean deliver, boolean track,
            int frequency, boolean gps, int gpsFrequency, boolean stats) {
        AppRegistration app = new AppRegistration();
        app.setCpId(cpId);
        app.setCpIdIsValid(valid);
        NotificationSettings settings = app.getSettings();
        settings.setDeliverNotifications(deliver);
        settings.setDoLocationUpdates(track);
        settings.setLocationUpdatesFrequency(frequency);
        settings.setUseGpsProvider(gps);
        settings.setGpsProviderFrequency(gpsFrequency);
        settings.setSendAppStatistics(stats);
        return app;
    }

    private AppRegistry registry(boolean hasAppsSettings, AppRegistration... apps) {
        // Written before the registry is built. false makes the next computeSettings a first run.
        app.getSharedPreferences("SdkPreferences", 0).edit().putBoolean("HAS_APPS_SETTINGS", hasAppsSettings).commit();
        AppRegistry registry = new AppRegistry(app, runner);
        for (AppRegistration registration : apps) {
            registry.addApp(registration);
        }
        return registry;
    }

    @Test
    public void settingsMergeOverValidCpIds() {
        // Only valid cp ids count, so c is ignored. Delivery is on if any app wants it (b). The
        // tracking frequency is the lowest among tracking apps, min(12, 8) = 8; d does not track.
        // Only a tracks with GPS, so the GPS frequency is 30. Statistics stay off because only c
        // wanted them.
        NotificationSettings merged = registry(true,
                registration("a", true, false, true, 12, true, 30, false),
                registration("b", true, true, true, 8, false, 6, false),
                registration("c", false, true, true, 6, true, 5, true),
                registration("d", true, false, false, 5, true, 5, false)).computeSettings(null);

        assertTrue(merged.isDeliverNotifications());
        assertTrue(merged.isDoLocationUpdates());
        assertEquals(8, merged.getLocationUpdatesFrequency());
        assertTrue(merged.isUseGpsProvider());
        assertEquals(30, merged.getGpsProviderFrequency());
        assertFalse(merged.isSendAppStatistics());
    }

    @Test
    public void lookupPassesOverAnAppWithoutCpId() {
        AppRegistration a = registration("a", true, true, false, 5, false, 20, true);
        // The registration with a null cp id comes first and must be skipped without failing.
        assertEquals(a, registry(true, registration(null, false, true, false, 5, false, 20, true), a).findAppByCpId("a"));
    }

    @Test
    public void firstRunAsksAppsOnceThenDefaultsTo5() {
        AppRegistry registry = registry(false, registration("a", true, true, false, 30, true, 40, true));
        Runnable askApps = new Runnable() {
            public void run() {
                events.add("asked");
            }
        };

        // Only the first call runs askApps. It reports everything off with frequency
        // Integer.MAX_VALUE and stores HAS_APPS_SETTINGS true.
        NotificationSettings first = registry.computeSettings(askApps);
        assertFalse(first.isNotificationOrLocationEnabled());
        assertEquals(Integer.MAX_VALUE, first.getLocationUpdatesFrequency());
        assertTrue(app.getSharedPreferences("SdkPreferences", 0).getBoolean("HAS_APPS_SETTINGS", false));

        // The second call uses the registration but reports 5 for both frequencies, not the app's
        // 30 and 40.
        NotificationSettings next = registry.computeSettings(askApps);
        assertEquals(Arrays.asList("asked"), events);
        assertTrue(next.isDeliverNotifications());
        assertEquals(5, next.getLocationUpdatesFrequency());
        assertEquals(5, next.getGpsProviderFrequency());
    }

    /**
     * A finishing task hands the queue on with runNextTask. A stuck one sleeps 60 s and logs its
     * cancellation when interrupted.
     */
    private Runnable queued(final String name, final XmppManager manager, final boolean finishes) {
        return new Runnable() {
            public void run() {
                events.add(name);
                if (finishes) {
                    manager.runNextTask();
                    return;
                }
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    events.add(name + " cancelled");
                }
            }
        };
    }

    /** Waits until the queued tasks have recorded this many events. */
    private void awaitEvents(int count) throws InterruptedException {
        // Polls for at most 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && events.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void queueRunsInOrderAndCancelsAStuckTaskAfter6s() throws Exception {
        XmppManager manager = new XmppManager(app, null, runner);
        manager.ensureReconnect(queued("a", manager, false));
        manager.ensureReconnect(queued("b", manager, true));
        manager.ensureReconnect(queued("c", manager, true));

        awaitEvents(1);
        // At 5999 ms "a" must still block the queue. The sleep gives the worker time to show that
        // nothing else ran.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5999));
        Thread.sleep(300);
        assertEquals(Arrays.asList("a"), events);
        // One more millisecond reaches the 6 s timeout: "a" is interrupted, then b and c run in
        // order.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitEvents(4);
        assertEquals(Arrays.asList("a", "a cancelled", "b", "c"), events);
        manager.stop();
    }

    /** Answers each user key registration with the next "code:message" (code 0 = registered). */
    private class ScriptedXmppManager extends XmppManager {
        final String[] answers;
        int calls = 0;

        ScriptedXmppManager(String... answers) {
            super(app, null, runner);
            this.answers = answers;
        }

        @Override
        public void registerUserKey(String cpId, String userKey, String deviceId, boolean force,
                SdkAppRegistrationCompletedListener listener, ConnectionCallback connectionCallback) {
            // A limit of -1 keeps the trailing empty field, so "5000:" gives code 5000 and an
            // empty message, which is passed as null.
            String[] answer = answers[calls++].split(":", -1);
            int code = Integer.parseInt(answer[0]);
            listener.onRegistrationCompleted(cpId, userKey, deviceId, code == 0, code,
                    answer[1].length() == 0 ? null : answer[1]);
        }
    }

    private UserKeyRegistrar registrar(XmppManager xmpp, AppRegistry registry) {
        return new UserKeyRegistrar(xmpp, registry, "device-1", new Handler(getMainLooper()),
                new MainService.SettingsListener() {
                    public void onAccountDeliveryChanged(String cpId, boolean isOn, int frequency) {
                        events.add("tracking " + cpId + " " + isOn);
                    }

                    public void onAccountSettingChanged(String cpId, boolean isOn) {
                        events.add("delivery " + cpId + " " + isOn);
                    }
                });
    }

    @Test
    public void unknownCodeWithoutMessageIsRetried() throws Exception {
        AppRegistry registry = registry(true, registration("cp", true, true, true, 5, false, 20, true));
        ScriptedXmppManager xmpp = new ScriptedXmppManager("5000:", "0:");
        registrar(xmpp, registry).setUserKey("cp", "key-1", false, null);

        // An unknown code without a message is retried after 10 s: nothing at 9 s, the second call
        // at 10 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, xmpp.calls);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, xmpp.calls);
        assertEquals("key-1", registry.findAppByCpId("cp").getUserKey());
    }

    @Test
    public void knownCodesAreNotRetriedAnd2003MarksCpIdInvalid() throws Exception {
        AppRegistry registry = registry(true, registration("cp", true, true, false, 5, false, 20, true));
        ScriptedXmppManager xmpp = new ScriptedXmppManager("1001:Bad user key", "2003:Unknown cp id");
        UserKeyRegistrar registrar = registrar(xmpp, registry);

        registrar.setUserKey("cp", "key-1", false, null);
        // Code 1001 is not retried even after an hour, and the cp id stays valid.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, xmpp.calls);
        assertTrue(registry.findAppByCpId("cp").isCpIdValid());

        // Code 2003 marks the cp id invalid and fires the two listener events in this order. The
        // user key stays null.
        registrar.setUserKey("cp", "key-2", false, null);
        assertFalse(registry.findAppByCpId("cp").isCpIdValid());
        assertEquals(Arrays.asList("tracking cp false", "delivery cp true"), events);
        assertNull(registry.findAppByCpId("cp").getUserKey());
    }
}
