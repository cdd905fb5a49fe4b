/*
 * Sends the device statistics the service produces straight to the XMPP manager, using the
 * service's sendStatisticsListener for the success callback.
 */
package com.ralnevan.android.sdk;

class StatisticsSenderBridge implements MainService.ResultListener {

    final MainService service;

    StatisticsSenderBridge(MainService service) {
        this.service = service;
    }

    @Override
    public void onResult(DeviceStatistics stats) {
        service.xmppManager.sendDeviceStatistics(stats, service.sendStatisticsListener);
    }
}
