/*
 * Extends the base settings screen with two categories, location updates and GPS, each holding a
 * checkbox and, when the launching intent allows it, a minutes field. Each control is seeded from
 * the inherited locationManager when the screen is built. Each accepted edit is handed to the
 * matching PersistentLocationManager setter, which stores the value in its own preferences and
 * forwards it to the main service once bound. The two frequency fields share one validation rule:
 * non-numbers are rejected, and values below the minimum are clamped to it.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Default PreferenceActivity for SDK settings
 */
public final class SettingsActivity extends BaseSettingsActivity {

    @Override
    protected PreferenceScreen buildPreferenceScreen(final Context context) {
        // The extra defaults to true, so the frequency fields appear unless the caller explicitly
        // passes false, as showSettingsActivity does with its flag.
        boolean showFreqSettings = getIntent().getBooleanExtra(
                "SHOW_FREQUENCY_SETTINGS", true);

        // The base screen is built first, so these categories are appended after whatever entries
        // it already contains.
        PreferenceScreen screen = super.buildPreferenceScreen(context);

        // Add location tracking (and frequency) settings
        String locationTrackingTitle = ResourceStrings.getResourceString(
                context, "locationTrackingCategoryTitle", "Location Updates");
        PreferenceCategory locationTrackingCategory = new PreferenceCategory(
                context);
        locationTrackingCategory.setTitle(locationTrackingTitle);
        screen.addPreference(locationTrackingCategory);

        String locationTrackingPrefTitle = ResourceStrings.getResourceString(
                context, "locationTrackingTitle", "Enable location updates");
        String locationTrackingPrefSummary = ResourceStrings
                .getResourceString(
                        context,
                        "locationTrackingSummary",
                        "Sends location updates to the server for more relevant notifications");

        final CheckBoxPreference locationTrackingPref = new CheckBoxPreference(context);
        locationTrackingPref.setKey("DO_LOCATION_UPDATES");
        locationTrackingPref.setTitle(locationTrackingPrefTitle);
        locationTrackingPref.setSummary(locationTrackingPrefSummary);
        // The checked state comes from the manager's in-memory settings, so the screen shows what
        // the SDK actually uses.
        locationTrackingPref.setChecked(locationManager.isTrackingLocation());
        locationTrackingCategory.addPreference(locationTrackingPref);

        locationTrackingPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        Boolean value = (Boolean) newValue;
                        // Returning true lets the checkbox keep the new state; the manager
                        // persists the flag and queues the remote call until the service is
                        // connected.
                        locationManager.setLocationTracking(value);
                        return true;
                    }
                });

        if (showFreqSettings) {
            String locationTrackingFrequencyTitle = ResourceStrings
                    .getResourceString(context,
                            "locationTrackingFrequencyTitle",
                            "Updates frequency");
            String locationTrackingFrequencySummary = ResourceStrings
                    .getResourceString(context,
                            "locationTrackingFrequencySummary",
                            "Specify the number of minutes.");

            final EditTextPreference frequencyPref = new EditTextPreference(
                    context);
            frequencyPref.setDialogTitle(locationTrackingFrequencyTitle);
            frequencyPref.setDialogMessage(locationTrackingFrequencySummary);
            // The key carries a _PREFS suffix, so it differs from the LOCATION_UPDATES_FREQUENCY
            // key the manager writes.
            frequencyPref.setKey("LOCATION_UPDATES_FREQUENCY_PREFS");
            frequencyPref.setTitle(locationTrackingFrequencyTitle);
            frequencyPref.setSummary(locationTrackingFrequencySummary);
            // The field is seeded from the manager's current minutes value, turned into text
            // because EditTextPreference holds strings.
            frequencyPref.setText(Integer.toString(
                    locationManager.getLocationTrackingFrequency()));
            locationTrackingCategory.addPreference(frequencyPref);

            frequencyPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            String value = (String) newValue;
                            boolean success = false;
                            Integer frequency = null;
                            try {
                                // Text that is not a whole number, such as "abc" or a value beyond
                                // int range like "9999999999", throws here and leaves frequency
                                // null. The method then returns false and saves nothing.
                                frequency = Integer.valueOf(value);
                            } catch (NumberFormatException e) {
                            }

                            if (frequency != null) {
                                success = true;
                                // Values below the minimum are clamped, not rejected. For example,
                                // "2" or "-3" becomes MIN_UPDATES_FREQUENCY (5), the field text is
                                // reset to "5", and 5 is sent to the manager. Returning false
                                // makes the framework drop the typed value, so the field keeps
                                // showing the clamped one.
                                if (frequency < PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
                                    frequency = PersistentLocationManager.MIN_UPDATES_FREQUENCY;
                                    success = false;
                                    frequencyPref.setText(Integer
                                            .toString(frequency));
                                }
                                // The manager's own check against MIN_UPDATES_FREQUENCY always
                                // passes here, because frequency is at least the minimum by this
                                // point.
                                locationManager
                                        .setLocationTrackingFrequency(frequency);
                            }

                            // A result of true means the typed number was used as entered. A
                            // result of false means it was unparsable or was clamped.
                            return success;
                        }
                    });
        }

        // Add GPS usage and frequency settings
        String gpsUsageTitle = ResourceStrings.getResourceString(context,
                "gpsUsageCategoryTitle", "GPS");
        PreferenceCategory gpsUsageCategory = new PreferenceCategory(context);
        gpsUsageCategory.setTitle(gpsUsageTitle);
        screen.addPreference(gpsUsageCategory);

        String gpsUsagePrefTitle = ResourceStrings.getResourceString(context,
                "gpsUsageTitle", "Use GPS when available");
        String gpsUsagePrefSummary = ResourceStrings
                .getResourceString(
                        context,
                        "gpsUsageSummary",
                        "Uses GPS  when more accurate location updates are necessary");

        final CheckBoxPreference gpsUsagePref = new CheckBoxPreference(context);
        gpsUsagePref.setKey("USE_GPS_PROVIDER");
        gpsUsagePref.setTitle(gpsUsagePrefTitle);
        gpsUsagePref.setSummary(gpsUsagePrefSummary);
        // Like the location checkbox, this is seeded from the manager so the UI reflects the
        // stored GPS setting.
        gpsUsagePref.setChecked(locationManager.isUsingGps());
        gpsUsageCategory.addPreference(gpsUsagePref);

        gpsUsagePref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        Boolean value = (Boolean) newValue;
                        // setGpsUsage persists USE_GPS_PROVIDER and forwards it to the main
                        // service on the manager's single-thread executor.
                        locationManager.setGpsUsage(value);
                        return true;
                    }
                });

        if (showFreqSettings) {
            String gpsUsageFrequencyTitle = ResourceStrings
                    .getResourceString(context,
                            "gpsUsageFrequencyTitle", "Usage frequency");
            String gpsUsageFrequencySummary = ResourceStrings
                    .getResourceString(context,
                            "gpsUsageFrequencySummary",
                            "Specify the number of minutes.");

            final EditTextPreference frequencyPref = new EditTextPreference(
                    context);
            frequencyPref.setDialogTitle(gpsUsageFrequencyTitle);
            frequencyPref.setDialogMessage(gpsUsageFrequencySummary);
            // This key carries the same _PREFS suffix, so it differs from the manager's
            // GPS_PROVIDER_FREQUENCY key.
            frequencyPref.setKey("GPS_PROVIDER_FREQUENCY_PREFS");
            frequencyPref.setTitle(gpsUsageFrequencyTitle);
            frequencyPref.setSummary(gpsUsageFrequencySummary);
            frequencyPref.setText(Integer.toString(
                    locationManager.getGpsUsageFrequency()));
            gpsUsageCategory.addPreference(frequencyPref);

            frequencyPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            String value = (String) newValue;
                            boolean success = false;
                            Integer frequency = null;
                            try {
                                // Parsing follows the location frequency field: invalid or
                                // overflowing text yields null and a false result with no change
                                // made.
                                frequency = Integer.valueOf(value);
                            } catch (NumberFormatException e) {
                            }

                            if (frequency != null) {
                                success = true;
                                // Here the floor is MIN_GPS_FREQUENCY (5). An entry of "1" is
                                // turned into 5, shown as "5", passed to setGpsUsageFrequency, and
                                // reported as false so the raw "1" is discarded.
                                if (frequency < PersistentLocationManager.MIN_GPS_FREQUENCY) {
                                    frequency = PersistentLocationManager.MIN_GPS_FREQUENCY;
                                    success = false;
                                    frequencyPref.setText(Integer
                                            .toString(frequency));
                                }
                                // The boolean returned by setGpsUsageFrequency is ignored, since
                                // the clamping above already guarantees the minimum is met.
                                locationManager.setGpsUsageFrequency(frequency);
                            }
                            
                            return success;
                        }
                    });
        }

        // The finished screen holds the base entries, then the location category, then the GPS
        // category.
        return screen;
    }
}
