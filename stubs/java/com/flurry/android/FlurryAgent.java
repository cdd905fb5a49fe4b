/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which can't be had
 * here: it logs each session start and end instead of reporting them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "session started for " + apiKey + " in " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "session ended in " + context.getClass().getName());
    }
}
