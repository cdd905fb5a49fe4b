/*
 * Keeps the registered apps in shared preferences and merges their notification settings into one
 * result. The constructor loads entries stored under index keys plus a count. addApp appends an
 * entry, and saveApp writes it on the task runner under its list position and then updates the
 * count. computeSettings combines the settings of apps with a valid cp id. On a call when no
 * settings are recorded, it runs a callback to prompt the user and records that settings now
 * exist.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

class AppRegistry
{
	/**
	 * Static, so the flag is shared by every instance, and once computeSettings sets it the flag
	 * stays true for the process.
	 */
	private static boolean hasAppsSettings = false;
	
	private List<AppRegistration> apps = new ArrayList<AppRegistration>();
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private MainService.TaskRunner taskRunner;
	
	public AppRegistry(Context context, MainService.TaskRunner taskRunner)
	{
		prefs = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		apps = loadApps(prefs);
		// A stored value wins; the current static value is only the default when nothing is
		// stored.
		hasAppsSettings = prefs.getBoolean("HAS_APPS_SETTINGS", hasAppsSettings);
		this.taskRunner = taskRunner;
	}

	/**
	 * Reads entries "0" to count-1 and skips any that load as null, so the list can be shorter
	 * than the stored count.
	 */
	private List<AppRegistration> loadApps(SharedPreferences prefs)
	{
	    // read app count
	    int count = prefs.getInt("SDK_APPS_COUNT", 0);

	    List<AppRegistration> apps = new ArrayList<AppRegistration>();
	    for (int i = 0; i < count; i++)
	    {
	        // try to load app
	        AppRegistration app = AppRegistration.load(prefs, Integer.toString(i));
	        if (app != null)
	        {
	            apps.add(app);
	        }
	    }

	    return apps;
	}
	
	AppRegistration findAppByCpId(String cpId)
	{
		return findAppByField(cpId, 0);
	}
	
	/**
	 * fieldType 0 matches the cp id and 1 the package name. Any other type compares against an
	 * empty string, which never equals the non-empty value, so the result is null. A null or empty
	 * value also returns null, and otherwise the first match in list order is returned.
	 */
	AppRegistration findAppByField(String value, int fieldType)
	{
		if (value != null && value.length() > 0)
	    {
	        for (AppRegistration app : apps)
	        {
	        	String appField = "";
	        	
	        	if (fieldType == 0)
	        	{
	        		appField = app.getCpId();
	        	}
	        	else if (fieldType == 1)
	        	{
	        		appField = app.getPackageName();
	        	}
	        	
	            if (value.equals(appField))
	            {
	                return app;
	            }
	        }
	    }
	
	    return null;
	}
	
	/**
	 * Builds a new settings object and changes no app's own settings.
	 */
	public NotificationSettings computeSettings(Runnable queryUserCallback)
	{
	    NotificationSettings merged = new NotificationSettings();
	
	    boolean deliverNotifications = false;
	    boolean doLocationUpdates = false;
	    // Starts at MAX_VALUE so the first enabled app's frequency wins in Math.min.
	    int locationUpdatesFrequency = Integer.MAX_VALUE;
	    boolean useGpsProvider = false;
	    int gpsProviderFrequency = Integer.MAX_VALUE;
	    boolean sendAppStatistics = false;
	
	    if (AppRegistry.hasAppsSettings)
	    {
	        // merge valid apps settings
	        if (apps == null || apps.size() <= 0)
	        {
	            deliverNotifications = false;
	            doLocationUpdates = false;
	            locationUpdatesFrequency = Integer.MAX_VALUE;
	            useGpsProvider = false;
	            gpsProviderFrequency = Integer.MAX_VALUE;
	            sendAppStatistics = false;
	        }
	        else
	        {
	            for (AppRegistration app : apps)
	            {
	                NotificationSettings settings = app.getSettings();
	
	                // if one of notification enabled, allow it
	                deliverNotifications = deliverNotifications || (app.isCpIdValid() && settings.isDeliverNotifications());
	
	                // if one of location enabled allow it
	                doLocationUpdates = doLocationUpdates || (app.isCpIdValid() && settings.isDoLocationUpdates());
	
	                // Frequencies count only for apps that have a valid cp id and location updates
	                // on; for example, frequencies of 10 and 3 merge to 3.
	                if (app.isCpIdValid() && app.getSettings().isDoLocationUpdates())
	                {
	                    // find smallest location update frequency
	                    locationUpdatesFrequency = Math.min(locationUpdatesFrequency, app.getSettings().getLocationUpdatesFrequency());
	                    useGpsProvider = useGpsProvider || app.getSettings().isUseGpsProvider();
	                    if (app.getSettings().isUseGpsProvider())
	                    {
	                        gpsProviderFrequency = Math.min(gpsProviderFrequency, app.getSettings().getGpsProviderFrequency());
	                    }
	                }
	
	                // if one of app statistics is enabled, then enabled it
	                sendAppStatistics = sendAppStatistics || (app.isCpIdValid() && settings.isSendAppStatistics());
	            }
	            // No app contributed a frequency, so the default 5 is used. This only happens when
	            // the list has apps; an empty list or missing settings leaves MAX_VALUE in the
	            // result.
	            if (locationUpdatesFrequency == Integer.MAX_VALUE)
	            {
	                locationUpdatesFrequency = 5;
	            }
	            if (gpsProviderFrequency == Integer.MAX_VALUE)
	            {
	                gpsProviderFrequency = 5;
	            }
	        }
	    }
	    else
	    {
	        // invoke callback to prompt for initial settings
	    	if (queryUserCallback != null) 
	    	{
		        // The callback runs on the caller's thread before the flag is saved, and the
		        // settings returned by this call still have everything off.
		        queryUserCallback.run();
		        AppRegistry.hasAppsSettings = true;
		        editor.putBoolean("HAS_APPS_SETTINGS", true);
		        editor.commit();
	    	}

	        deliverNotifications = false;
	        doLocationUpdates = false;
	        locationUpdatesFrequency = Integer.MAX_VALUE;
	        useGpsProvider = false;
	        gpsProviderFrequency = Integer.MAX_VALUE;
	        sendAppStatistics = false;
	    }

	    merged.setDeliverNotifications(deliverNotifications);
	    merged.setDoLocationUpdates(doLocationUpdates);
	    merged.setLocationUpdatesFrequency(locationUpdatesFrequency);
	    merged.setUseGpsProvider(useGpsProvider);
	    merged.setGpsProviderFrequency(gpsProviderFrequency);
	    merged.setSendAppStatistics(sendAppStatistics);

	    return merged;
	}
	
	public List<AppRegistration> getApps()
	{
		return apps;
	}
	
	public boolean addApp(AppRegistration registration)
	{
		boolean result = false;
		
		// Relies on AppRegistration equality; a duplicate returns false and is not saved.
		if (!apps.contains(registration))
		{
			result = apps.add(registration);
			saveApp(registration);
		}
		
		return result;
	}
	
	public List<String> getLocationEnabledCpIds()
	{
		List<String> result = new ArrayList<String>();
		
		for (AppRegistration app : apps)
		{
			// Takes every app with location updates on, without the cp id check used in
			// computeSettings.
			if (app.getSettings().isDoLocationUpdates()) result.add(app.getCpId());
		}
		
		return result;
	}
	
	/**
	 * The write is deferred. The index is looked up when the task runs, so it uses the position at
	 * that moment, and an app missing from the list gets the key "-1".
	 */
	public void saveApp(final AppRegistration app)
	{
		taskRunner.submit(new Runnable() 
		{
            @Override
            public void run() 
            {
            	app.save(editor, Integer.toString(AppRegistry.this.apps.indexOf(app)));

                // write app count
                editor.putInt("SDK_APPS_COUNT", AppRegistry.this.apps.size());
                editor.commit();
            }
        });
	}
}
