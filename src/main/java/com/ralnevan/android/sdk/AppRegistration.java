/*
 * Holds one app's registration state (cp id, its validity flag, package name, confirmed and
 * pending user keys, notification settings) and writes it to and reads it from SharedPreferences.
 * Every key is a fixed name with the caller's prefix appended, so several registrations can share
 * one preferences file. Equality and hashing look at the cp id only.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

class AppRegistration {
	private static final String EMPTY_CP_ID = null;
	private static final String EMPTY_PACKAGE_NAME = null;
	private static final String EMPTY_USER_KEY = null;
	private static final String EMPTY_PENDING_USER_KEY = null;

	private String cpId = EMPTY_CP_ID;
	private boolean cpIdIsValid = true;
	private String packageName = EMPTY_PACKAGE_NAME;
	private String userKey = EMPTY_USER_KEY;
	private String pendingUserKey = EMPTY_PENDING_USER_KEY;
	private NotificationSettings settings = new NotificationSettings();

	/**
	 * A missing key leaves a string field null and the validity flag true. For example, prefix
	 * "_0" reads "CP_ID_0" and "USER_KEY_0", and the settings are loaded with the same prefix.
	 */
	public static AppRegistration load(SharedPreferences preferences, String prefix) {
		NotificationSettings loadedSettings = 
			NotificationSettings.load(preferences, prefix);
		
		String cpId = EMPTY_CP_ID;
		String packageName = EMPTY_PACKAGE_NAME;
		String userKey = EMPTY_USER_KEY;
		String pendingUserKey = EMPTY_PENDING_USER_KEY;

		cpId = preferences.getString("CP_ID" + prefix, cpId);
		boolean cpIdIsValid = preferences.getBoolean("CP_ID_IS_VALID" + prefix, true);
		packageName = preferences.getString("PACKAGE_NAME" + prefix, packageName);
		userKey = preferences.getString("USER_KEY" + prefix, userKey);
		pendingUserKey = preferences.getString("PENDING_USER_KEY" + prefix, pendingUserKey);
		
		AppRegistration registration = new AppRegistration();
		registration.setCpId(cpId);
		registration.setCpIdIsValid(cpIdIsValid);
		registration.setPackageName(packageName);
		registration.setUserKey(userKey);
		registration.setPendingUserKey(pendingUserKey);
		registration.setSettings(loadedSettings);
		
		return registration;
	}

	public String getCpId() {
		return cpId;
	}

	/**
	 * The settings are written through the same editor before commit(), so a single commit stores
	 * the whole registration. Keys must match those read in load().
	 */
	public void save(SharedPreferences.Editor editor, String prefix) {
		editor.putString("CP_ID" + prefix, cpId);
		editor.putBoolean("CP_ID_IS_VALID" + prefix, cpIdIsValid);
		editor.putString("PACKAGE_NAME" + prefix, packageName);
		editor.putString("USER_KEY" + prefix, userKey);
		editor.putString("PENDING_USER_KEY" + prefix, pendingUserKey);
		getSettings().save(editor, prefix);
		
		editor.commit();
	}
	
	/**
	 * @param settings to set
	 */
	public void setSettings(NotificationSettings settings) {
		this.settings = settings;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public void setCpIdIsValid(boolean cpIdIsValid) {
		this.cpIdIsValid = cpIdIsValid;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isCpIdValid() {
		return this.cpIdIsValid;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setPendingUserKey(String pendingUserKey) {
		this.pendingUserKey = pendingUserKey;
	}

	public String getPendingUserKey() {
		return pendingUserKey;
	}

	/**
	 * Two registrations with the same cp id are equal even if their keys, package names or
	 * settings differ. Two null cp ids are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) 
			return true;
		if (!(o instanceof AppRegistration))
			return false;
		AppRegistration other = (AppRegistration) o;
		return (getCpId() == null) ? other.getCpId() == null 
			: getCpId().equals(other.getCpId());
	}

	public NotificationSettings getSettings() {
		return settings;
	}

	/**
	 * Hashes only the cp id, as equals does. A null cp id gives 31; otherwise the result is 31
	 * plus the cp id's hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getCpId() == null) ? 0 : getCpId().hashCode());
		return result;
	}
}
