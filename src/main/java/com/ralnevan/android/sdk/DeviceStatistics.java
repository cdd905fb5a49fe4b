package com.ralnevan.android.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The device statistics sent in a devicestatistics IQ: device fields and one <app> element per
 * installed app, plus the package just added or removed.
 */
class DeviceStatistics
{
	private String apiKey;
	private String model;
	private int osVersion;
	private long timestamp;
	private boolean isManual;
	private boolean isUserKeyEnabled;
	/**
	 * -1 means unset; it is not written out then.
	 */
	private long recentTotalCrashes = -1;
	private List<AppInfo> apps = new ArrayList<AppInfo>();
	
	/**
	 * Reads the device fields and the installed apps.
	 * 
	 * @param isManual - whether a user asked for this report (package events pass false)
	 * @param isUserKeyEnabled - whether user keys are enabled for the app
	 */
	public DeviceStatistics collect(final Context context, final String apiKey, final boolean isManual, final boolean isUserKeyEnabled)
	{
		this.apiKey = apiKey;
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.SDK_INT;
		this.timestamp = System.currentTimeMillis();
		this.isManual = isManual;
		this.isUserKeyEnabled = isUserKeyEnabled;
		
		PackageManager packageManager = context.getPackageManager();
		// GET_META_DATA fills applicationInfo.metaData, where an app using the SDK keeps its key.
		for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_META_DATA))
		{
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			AppInfo app = new AppInfo();
			app.setPackageName(packageInfo.packageName);
			app.setTitle(applicationInfo.loadLabel(packageManager).toString());
			app.setVersion(packageInfo.versionName);
			app.setInstalledTime(packageInfo.firstInstallTime);
			app.setUsingSdk(applicationInfo.metaData != null && applicationInfo.metaData.getString("RALNEVAN_SDK_API_KEY") != null);
			apps.add(app);
		}
		return this;
	}
	
	/**
	 * Marks a package installed now; it is added when the installed list lacks it.
	 */
	public void addInstalledPackage(final String packageName, final long recentTotalCrashes)
	{
		this.recentTotalCrashes = recentTotalCrashes;
		AppInfo app = null;
		for (AppInfo installed : apps)
		{
			if (packageName.equals(installed.getPackageName()))
				app = installed;
		}
		if (app == null)
		{
			app = new AppInfo();
			app.setPackageName(packageName);
			apps.add(app);
		}
		app.setInstalledTime(System.currentTimeMillis());
	}
	
	/**
	 * Adds a package uninstalled now.
	 */
	public void addRemovedPackage(final String packageName, final long recentTotalCrashes)
	{
		this.recentTotalCrashes = recentTotalCrashes;
		AppInfo app = new AppInfo();
		app.setPackageName(packageName);
		app.setUninstalledTime(System.currentTimeMillis());
		apps.add(app);
	}
	
	public void serialize(final XmlSerializer serializer, final String namespace) throws IllegalArgumentException, IllegalStateException, IOException
	{
		String tag = "statistics";
		serializer.startTag(namespace, tag);
		
		writeElement(serializer, namespace, "apiKey", apiKey);
		writeElement(serializer, namespace, "model", model);
		writeElement(serializer, namespace, "osVersion", Integer.toString(osVersion));
		writeElement(serializer, namespace, "timestamp", Long.toString(timestamp));
		writeElement(serializer, namespace, "isManual", Boolean.toString(isManual));
		writeElement(serializer, namespace, "isUserKeyEnabled", Boolean.toString(isUserKeyEnabled));
		writeElement(serializer, namespace, "recentTotalCrashes", (recentTotalCrashes == -1) ? null : Long.toString(recentTotalCrashes));
		
		for (AppInfo app : apps)
			app.serialize(serializer, namespace);
		
		serializer.endTag(namespace, tag);
	}
	
	/**
	 * Null values produce no element.
	 */
	private static void writeElement(final XmlSerializer serializer, final String namespace, final String key, final String value) throws IOException
	{
		if (value != null)
		{
			serializer.startTag(namespace, key);
			serializer.text(value);
			serializer.endTag(namespace, key);
		}
	}
}
