package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.PreferenceScreen;

public final class NotificationSettingsActivity extends SettingsActivity2 {
    protected PreferenceScreen buildPreferenceScreen(Context context) {
        return super.buildPreferenceScreen(context);
    }
}
