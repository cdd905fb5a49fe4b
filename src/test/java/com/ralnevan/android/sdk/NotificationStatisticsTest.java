package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 12: display, view and close are tracked and, once closed, sent to the server; the tracker's rules. */
public class NotificationStatisticsTest extends SdkTestCase {
    /** The action names of each record that the app handed to the service, by statistics intent. */
    static String handedToService(Application app) {
        // Each inner list holds one record's action names in order, e.g. [[display, view, close]];
        // the result is "[]" when nothing was handed over.
        List<List<String>> records = new ArrayList<List<String>>();
        // getNextStartedService removes each intent it returns, so a later call sees only services
        // started since this one.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            Bundle bundle = i.getBundleExtra("NOTIFICATION_RECORDS");
            // Intents without a records bundle add nothing; records are stored under index keys
            // "0", "1", ... up to NOTIFICATION_RECORD_COUNT.
            for (int r = 0; bundle != null && r < bundle.getInt("NOTIFICATION_RECORD_COUNT"); r++) {
                List<String> names = new ArrayList<String>();
                for (ActionRecord action : new NotificationRecord().load(bundle, Integer.toString(r)).getActions()) {
                    names.add(action.getName());
                }
                records.add(names);
            }
        }
        return records.toString();
    }

    @Test
    public void closedNotificationIsSentToServer() throws Exception {
        host.service();
        new PersistentLocationManager(app).startService();
        app.sendOrderedBroadcast(PushNotificationTest.showNotification("s1", "details", null, ""), null);
        host.step();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        n.contentIntent.send();
        host.step();
        ActivityController<NotificationDetailsActivity> details =
                Robolectric.buildActivity(NotificationDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Finishing and then pausing the details activity is what makes the close action reach the
        // server here.
        details.get().finish();
        details.pause();
        // Statistics travel to the server asynchronously, so the test polls for up to 20 s.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.getNotificationStatistics().toString().contains("close");
            }
        }, 20000));

        List<String> stats = server.getNotificationStatistics();
        // Only the last statistics message is checked, since earlier ones may also have been sent.
        String sent = stats.get(stats.size() - 1);
        assertTrue(sent.contains("<id>s1</id>"));
        List<String> names = new ArrayList<String>();
        for (Matcher m = Pattern.compile("<name>(.*?)</name>").matcher(sent); m.find();) {
            names.add(m.group(1));
        }
        assertEquals("[display, view, close]", names.toString());
    }

    private static ActionRecord action(String name) {
        ActionRecord action = new ActionRecord();
        action.setName(name);
        return action;
    }

    @Test
    public void viewKeepsTheRecordOpenUntilCloseAndRebootFlushesIt() {
        MainService.NotificationStatsSender sender = new MainService.NotificationStatsSender(app);
        NotificationTracker tracker = new NotificationTracker();
        tracker.recordEvent("cp", "t1", action("display"), sender);
        tracker.recordEvent("cp", "t1", action("view"), sender);
        // Actions other than close, such as "thumb up", stay in the open record and hand nothing
        // over.
        tracker.recordEvent("cp", "t1", action("thumb up"), sender);
        assertEquals("[]", handedToService(app));
        tracker.recordEvent("cp", "t1", action("close"), sender);
        assertEquals("[[display, view, thumb up, close]]", handedToService(app));

        tracker.recordEvent("cp", "t2", action("view"), sender);
        // A cp-wide "reboot" closes the still-open t2 record and appends itself, which hands that
        // record over.
        tracker.recordEventForCp("cp", action("reboot"), sender);
        assertEquals("[[view, reboot]]", handedToService(app));
    }
}
