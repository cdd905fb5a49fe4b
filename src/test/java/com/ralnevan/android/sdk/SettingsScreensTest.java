package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the settings screen the way an app's activity asks for it. */
    private SettingsActivity showSettings(boolean showFrequencySettings) {
        // A started activity is the caller so that its shadow can report the intent the manager
        // starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new PersistentLocationManager(caller).showSettingsActivity(caller, showFrequencySettings);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The manager must start SettingsActivity, not some other screen.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the manager started, so the screen gets whatever the manager put
        // in it, including the frequency flag.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** What the framework does when the user changes a preference. */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void changesReachTheManagerAndSmallFrequencyBecomesMinimum() {
        SettingsActivity activity = showSettings(true);
        EditTextPreference frequency = (EditTextPreference) activity.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS");
        CheckBoxPreference gps = (CheckBoxPreference) activity.findPreference("USE_GPS_PROVIDER");

        assertTrue(change(frequency, "12"));
        assertTrue(change(gps, true));
        assertEquals(12, activity.locationManager.getLocationTrackingFrequency());
        assertTrue(activity.locationManager.isUsingGps());

        // A value below the minimum is refused, so this returns false. The field and the manager
        // are set to 5 instead. A new manager reads 5 as well, so the change is stored and not
        // only held in memory.
        assertFalse(change(frequency, "2"));
        assertEquals("5", frequency.getText());
        assertEquals(5, activity.locationManager.getLocationTrackingFrequency());
        assertEquals(5, new PersistentLocationManager(app).getLocationTrackingFrequency());
    }

    @Test
    public void frequencyFieldsHiddenWhenAsked() {
        SettingsActivity activity = showSettings(false);
        assertNull(activity.findPreference("LOCATION_UPDATES_FREQUENCY_PREFS"));
        assertNull(activity.findPreference("GPS_PROVIDER_FREQUENCY_PREFS"));
        // Only the frequency fields are hidden. The location updates switch stays.
        assertTrue(activity.findPreference("DO_LOCATION_UPDATES") != null);
    }

    @Test
    public void notificationSettingsTogglesDelivery() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        CheckBoxPreference delivery = (CheckBoxPreference) activity.findPreference("DELIVER_NOTIFICATIONS");
        assertTrue(delivery.isChecked());

        // Clicking the first row turns delivery off from its default of on. A new manager must see
        // the change as stored.
        activity.getListView().performItemClick(null, 0, 0);
        assertFalse(delivery.isChecked());
        assertFalse(new PersistentLocationManager(app).isDeliveringNotifications());
    }

    @Test
    public void settingsOpenFromTheApplicationContext() {
        // Opening from the Application context, with no activity, must still start the screen.
        new PersistentLocationManager(app).showSettingsActivity(app, true);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
