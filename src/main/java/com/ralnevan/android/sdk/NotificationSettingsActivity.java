package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.PreferenceScreen;

/**
 * Shows the base settings screen unchanged, since the override only delegates.
 */
public final class NotificationSettingsActivity extends BaseSettingsActivity {
    protected PreferenceScreen buildPreferenceScreen(Context context) {
        return super.buildPreferenceScreen(context);
    }
}
