package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * Per-app notification and location preferences kept in SharedPreferences. The field defaults must
 * match the fallbacks used in load, or a fresh object and a first load would disagree.
 */
class NotificationSettings {
    private boolean deliverNotifications = true;
    private boolean doLocationUpdates = true;
    private int locationUpdatesFrequency = 5;
    private boolean useGpsProvider = false;
    private int gpsProviderFrequency = 20;
    private boolean sendAppStatistics = true;
    private int notificationIcon = android.R.drawable.ic_menu_myplaces;
    private int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

    public NotificationSettings() {
        // empty constructor
    }

    /**
     * Builds settings from preferences. Most keys end with appKey so several apps can keep
     * separate values in one preferences file. Every key and default here must stay in step with
     * save.
     */
    public static NotificationSettings load(final SharedPreferences settings, final String appKey) {
        final boolean deliverNotifications = settings.getBoolean(
                "DELIVER_NOTIFICATIONS" + appKey, true);
        final boolean doLocationUpdates = settings.getBoolean(
                "DO_LOCATION_UPDATES" + appKey, true);
        final int locationUpdatesFrequency = settings.getInt(
                "LOCATION_UPDATES_FREQUENCY" + appKey, 5);
        final boolean useGpsProvider = settings.getBoolean(
                "USE_GPS_PROVIDER" + appKey, false);
        final int gpsProviderFrequency = settings.getInt(
                "GPS_PROVIDER_FREQUENCY" + appKey, 20);
        final boolean sendAppStatistics = settings.getBoolean(
                "SEND_APP_STATISTICS" + appKey, true);

        // The two icon keys have no appKey suffix, so every app key reads the same icon values.
        final int notificationIcon = settings.getInt(
                "NOTIFICATION_ICON",
                android.R.drawable.ic_menu_myplaces);

        final int notificationDetailsIcon = settings.getInt(
                "NOTIFICATION_DETAILS_ICON",
                android.R.drawable.sym_def_app_icon);

        NotificationSettings settingsObj = new NotificationSettings();
        settingsObj.setDeliverNotifications(deliverNotifications);
        settingsObj.setDoLocationUpdates(doLocationUpdates);
        settingsObj.setLocationUpdatesFrequency(locationUpdatesFrequency);
        settingsObj.setUseGpsProvider(useGpsProvider);
        settingsObj.setGpsProviderFrequency(gpsProviderFrequency);
        settingsObj.setSendAppStatistics(sendAppStatistics);
        settingsObj.setNotificationIcon(notificationIcon);
        settingsObj.setNotificationDetailsIcon(notificationDetailsIcon);
        return settingsObj;
    }

    public void setLocationUpdatesFrequency(int locationUpdatesFrequency) {
        this.locationUpdatesFrequency = locationUpdatesFrequency;
    }

    /**
     * Writes each field under the same key load reads, then commits. commit is synchronous, so the
     * caller waits until the values are written.
     */
    public void save(final SharedPreferences.Editor editor, final String appKey) {
        editor.putBoolean("DELIVER_NOTIFICATIONS" + appKey, deliverNotifications);
        editor.putBoolean("DO_LOCATION_UPDATES" + appKey, doLocationUpdates);
        editor.putInt("LOCATION_UPDATES_FREQUENCY" + appKey, locationUpdatesFrequency);
        editor.putBoolean("USE_GPS_PROVIDER" + appKey, useGpsProvider);
        editor.putInt("GPS_PROVIDER_FREQUENCY" + appKey, gpsProviderFrequency);
        editor.putBoolean("SEND_APP_STATISTICS" + appKey, sendAppStatistics);

        // The icon keys are not per app, so the last save from any app key sets the icons for all
        // of them.
        editor.putInt("NOTIFICATION_ICON", notificationIcon);
        editor.putInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);
        editor.commit();
    }

    public void setDeliverNotifications(final boolean deliverNotifications) {
        this.deliverNotifications = deliverNotifications;
    }

    public boolean isDeliverNotifications() {
        return deliverNotifications;
    }

    public void setGpsProviderFrequency(int gpsProviderFrequency) {
        this.gpsProviderFrequency = gpsProviderFrequency;
    }

    void setDoLocationUpdates(final boolean doLocationUpdates) {
        this.doLocationUpdates = doLocationUpdates;
    }

    boolean isDoLocationUpdates() {
        return doLocationUpdates;
    }

    public int getLocationUpdatesFrequency() {
        return locationUpdatesFrequency;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    void setUseGpsProvider(final boolean useGpsProvider) {
        this.useGpsProvider = useGpsProvider;
    }

    public void setNotificationDetailsIcon(int notificationDetailsIcon) {
        this.notificationDetailsIcon = notificationDetailsIcon;
    }

    public void setSendAppStatistics(boolean sendAppStatistics) {
        this.sendAppStatistics = sendAppStatistics;
    }

    boolean isUseGpsProvider() {
        return useGpsProvider;
    }

    public int getGpsProviderFrequency() {
        return gpsProviderFrequency;
    }

    public boolean isSendAppStatistics() {
        return sendAppStatistics;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public int getNotificationDetailsIcon() {
        return notificationDetailsIcon;
    }

    /**
     * Same as isDeliverNotifications. Location updates do not affect this result.
     */
    public boolean isNotificationsEnabled() {
        return isDeliverNotifications();
    }

    /**
     * @return true if notification delivery or location updates are enabled.
     */
    public boolean isNotificationOrLocationEnabled() {
        return isDeliverNotifications() || isDoLocationUpdates();
    }
}
