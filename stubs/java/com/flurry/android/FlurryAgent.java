/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which can't be had
 * here: it keeps the contexts whose session is open and logs each start and end instead of
 * reporting them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public final class FlurryAgent {
    private static final ArrayList<Context> sessions = new ArrayList<Context>();

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.add(context);
        Log.i("FlurryAgent", "session started for " + apiKey + ", open: " + sessions.size());
    }

    public static synchronized void onEndSession(Context context) {
        sessions.remove(context);
        Log.i("FlurryAgent", "session ended, open: " + sessions.size());
    }
}
