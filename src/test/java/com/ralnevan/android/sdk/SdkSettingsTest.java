package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SdkSettingsTest extends SdkTestCase {
    @Test
    public void settersReachTheServiceRegistry() throws Exception {
        host.service();
        final PersistentLocationManager manager = new PersistentLocationManager(app);
        final SharedPreferences appPrefs = app.getSharedPreferences("AppPreferences", 0);
        // Setters are issued only once REGISTERED_CP_ID is stored, so they reach a registered app.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return appPrefs.getString("REGISTERED_CP_ID", null) != null;
            }
        }, 20000));

        manager.setNotificationsDelivery(false);
        manager.setLocationTracking(false);
        assertTrue(manager.setLocationTrackingFrequency(12));
        manager.setGpsUsage(true);
        assertTrue(manager.setGpsUsageFrequency(30));
        manager.setAppStatisticsSending(false);
        // Frequencies below 5 are refused with false and leave 12 and 30 in place.
        assertFalse(manager.setLocationTrackingFrequency(4));
        assertFalse(manager.setGpsUsageFrequency(3));

        final SharedPreferences sdkPrefs = app.getSharedPreferences("SdkPreferences", 0);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The SDK side stores per-app settings under keys suffixed with the slot index,
                // here "0". The test waits for the last setter to land there.
                return !sdkPrefs.getBoolean("SEND_APP_STATISTICS0", true)
                        && sdkPrefs.getInt("GPS_PROVIDER_FREQUENCY0", 0) == 30;
            }
        }, 20000));
        assertFalse(appPrefs.getBoolean("DELIVER_NOTIFICATIONS", true));
        assertFalse(appPrefs.getBoolean("DO_LOCATION_UPDATES", true));
        assertEquals(12, appPrefs.getInt("LOCATION_UPDATES_FREQUENCY", 0));
        assertTrue(appPrefs.getBoolean("USE_GPS_PROVIDER", false));
        assertEquals(30, appPrefs.getInt("GPS_PROVIDER_FREQUENCY", 0));
        assertFalse(appPrefs.getBoolean("SEND_APP_STATISTICS", true));

        NotificationSettings stored = NotificationSettings.load(sdkPrefs, "0");
        assertEquals(API_KEY, sdkPrefs.getString("CP_ID0", null));
        assertFalse(stored.isDeliverNotifications());
        assertFalse(stored.isDoLocationUpdates());
        assertEquals(12, stored.getLocationUpdatesFrequency());
        assertTrue(stored.isUseGpsProvider());
        assertEquals(30, stored.getGpsProviderFrequency());
        assertEquals(12, host.service().accountStore.findAppByCpId(API_KEY).getSettings().getLocationUpdatesFrequency());
    }

    @Test
    public void missingOrNonVersion4KeyIsRefused() {
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The third group starts with 1, which makes this a version-1 UUID. Only version 4 is
        // accepted.
        metaData.putString("RALNEVAN_SDK_API_KEY", "3f2b8c4e-9d1a-1e7b-8c5f-6a0d2e9b7c14");
        try {
            new PersistentLocationManager(app);
            fail("version-1 UUID accepted");
        } catch (InvalidFormatException e) {
            assertEquals("The api key format is invalid.", e.getMessage());
        }
        metaData.remove("RALNEVAN_SDK_API_KEY");
        try {
            new PersistentLocationManager(app);
            fail("missing key accepted");
        } catch (InvalidFormatException e) {
            // A missing key is refused as well, and no service is started.
            assertTrue(shadowOf(app).getNextStartedService() == null);
        }
    }
}
