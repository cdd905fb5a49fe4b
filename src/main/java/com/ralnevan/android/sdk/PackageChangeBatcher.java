/*
 * Collects a fresh device statistics snapshot for each package install or removal, or for a
 * requested recording, and passes it straight to the result listener. flush empties the list after
 * delivery, so between calls it holds no events.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Package changes are reported immediately as device statistics events.
 */
class PackageChangeBatcher {
	private List<DeviceStatistics> pendingEvents = new ArrayList<DeviceStatistics>();
	
	/**
	 * Delivers the items in order, then clears the list.
	 */
	private void flush(List<DeviceStatistics> batch, MainService.ResultListener handler) {
		for (DeviceStatistics deviceStatistics: batch)
			handler.onResult(deviceStatistics);
		batch.clear();
	}

	public void onPackageEvent(Context context, String apiKey, MainService.ResultListener handler, 
			String action, String packageName, long recentTotalCrashes, boolean isUserKeyEnabled) {
		// Package events are always collected as non-manual.
		DeviceStatistics deviceStatistics = new DeviceStatistics().collect(context, apiKey, false, isUserKeyEnabled);

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			deviceStatistics.addInstalledPackage(packageName, recentTotalCrashes);
		}

		// For any other action, the snapshot is still delivered, only without a package entry.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			deviceStatistics.addRemovedPackage(packageName, recentTotalCrashes);
		}

		pendingEvents.add(deviceStatistics);
		flush(pendingEvents, handler);
	}

	public void recordEvent(Context context, String apiKey, MainService.ResultListener handler, boolean isUserKeyEnabled, boolean isManual) {
		DeviceStatistics deviceStatistics = new DeviceStatistics().collect(context, apiKey, isManual, isUserKeyEnabled);

		pendingEvents.add(deviceStatistics);
		flush(pendingEvents, handler);
	}
}
