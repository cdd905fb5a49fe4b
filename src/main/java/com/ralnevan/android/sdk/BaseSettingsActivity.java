package com.ralnevan.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Preference screen built in code with a single checkbox that toggles notification delivery.
 */
class BaseSettingsActivity extends PreferenceActivity
{
	protected PersistentLocationManager locationManager;
	
	protected PreferenceScreen buildPreferenceScreen(Context context) 
	{ 
		PreferenceManager manager = getPreferenceManager();
		// Must run before the screen is created so that the checkbox persists into
		// "AppPreferences".
		manager.setSharedPreferencesName("AppPreferences"); 
		
		PreferenceScreen root = manager.createPreferenceScreen(context); 
		
		String notificationsTitle = ResourceStrings.getResourceString(context, "enableNotificationsTitle", "Enable notifications");
		String notificationsSummary = ResourceStrings.getResourceString(context, "enableNotificationsSummary", "Enables or disables notifications");
		
		CheckBoxPreference notification = new CheckBoxPreference(context);
		notification.setKey("DELIVER_NOTIFICATIONS");
		notification.setTitle(notificationsTitle);
		notification.setSummary(notificationsSummary);
		// The initial state comes from PersistentLocationManager, not from the stored preference
		// value.
		notification.setChecked(locationManager.isDeliveringNotifications());
		
		root.addPreference(notification); 
		
		notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// CheckBoxPreference always delivers a Boolean here.
				Boolean enabled = (Boolean)newValue;
				locationManager.setNotificationsDelivery(enabled);
				
				// Returning true lets the checkbox store the new state as well.
				return true;
			}
		});
		
		return root; 
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must exist before buildPreferenceScreen, which reads and writes through it.
		locationManager = new PersistentLocationManager(this);
		
		setPreferenceScreen(buildPreferenceScreen(this));		
	}
}
