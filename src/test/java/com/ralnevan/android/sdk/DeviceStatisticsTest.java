package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class DeviceStatisticsTest extends SdkTestCase {
    private final SharedPreferences sdkPrefs = app.getSharedPreferences("SdkPreferences", 0);

    @Before
    public void register() throws Exception {
        startAndRegister();
    }

    private boolean statistics(final int count) throws Exception {
        boolean reached = host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.getDeviceStatistics().size() >= count;
            }
        }, 20000);
        // let anything sent after it arrive too
        host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 1000);
        return reached;
    }

    @Test
    public void powerAndAlarmSendStatisticsWithinRateLimit() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(statistics(1));
        assertTrue(server.getDeviceStatistics().get(0).contains("<packageName>com.welberex.TwistedLands</packageName>"));
        assertTrue(sdkPrefs.getLong("LAST_DEVICE_STATISTICS_TIMESTAMP", 0) > 0);

        // held back by the rate limit; the alarm below is not
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.step();
        // fired as Android fires a one-shot alarm: it leaves the AlarmManager
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(alarm("ACTION_SEND_DEVICE_STATISTICS"));
        assertTrue(statistics(2));
        assertEquals(2, server.getDeviceStatistics().size());
        // the next day's alarm is set again
        assertNotNull(alarm("ACTION_SEND_DEVICE_STATISTICS"));
    }

    @Test
    public void packageAddedAndRemovedAreSentButNotReplacingUpdates() throws Exception {
        Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.updated"));
        update.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(update);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        assertTrue(statistics(2));
        assertEquals(2, server.getDeviceStatistics().size());
        String added = server.getDeviceStatistics().get(0);
        String removed = server.getDeviceStatistics().get(1);
        assertTrue(added, added.contains("<packageName>com.example.added</packageName>"));
        assertTrue(removed, removed.contains("<packageName>com.example.gone</packageName>"));
        assertTrue(removed, removed.contains("<uninstalled>"));
        assertFalse(added.contains("com.example.updated") || removed.contains("com.example.updated"));
    }
}
