/*
 * When the server acknowledges device statistics, stores the current time in milliseconds under
 * LAST_DEVICE_STATISTICS_TIMESTAMP and commits it.
 */
package com.ralnevan.android.sdk;

class StatisticsSuccessListener implements XmppManager.SendDeviceStatisticsListener {

    final MainService service;

    StatisticsSuccessListener(MainService service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        service.prefsEditor.putLong(
                "LAST_DEVICE_STATISTICS_TIMESTAMP",
                System.currentTimeMillis());
        service.prefsEditor.commit();
    }

}
