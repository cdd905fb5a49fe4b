package com.ralnevan.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reports close, background and foreground events for the notification it was opened from. The
 * first resume after creation is not reported.
 */
public class NotificationActivity extends Activity {
    private String cpId;
    private Context context;
    private boolean firstResumePending = true;
    private String notificationId;

    /**
     * Drops one leading slash from the path and URI-decodes the rest. A null uri or null path
     * yields null.
     */
    public String decodeUriData(Uri uri) {
        String eventData = null;
        if (uri != null) {
            eventData = uri.getPath();
            if (eventData != null) {
                if (eventData.startsWith("/")) {
                    eventData = eventData.substring(1);
                }
                eventData = Uri.decode(eventData);
            }
        }
        return eventData;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.context = this;
        this.notificationId = intent.getStringExtra("NOTIFICATION_ID");
        this.cpId = intent.getStringExtra("NOTIFICATION_CP_ID");
    }

    protected void onPause() {
        // A pause that ends the activity is reported only as close, never also as background.
        if (isFinishing()) {
            PersistentLocationManager.sendEventWithKey(this.context, this.notificationId, this.cpId, "close", System.currentTimeMillis());
        } else if (!this.firstResumePending) {
            PersistentLocationManager.sendEventWithKey(this.context, this.notificationId, this.cpId, "background", System.currentTimeMillis());
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate and only clears the flag. Later resumes count as
        // returning to the foreground.
        if (!this.firstResumePending) {
            PersistentLocationManager.sendEventWithKey(this.context, this.notificationId, this.cpId, "foreground", System.currentTimeMillis());
        } else {
            this.firstResumePending = false;
        }
    }
}
