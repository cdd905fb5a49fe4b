package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.junit.Test;

public class SdkStartTest extends SdkTestCase {
    @Test
    public void startRegistersCpIdAndRandomUserKey() throws Exception {
        startAndRegister();
        SharedPreferences prefs = app.getSharedPreferences("AppPreferences", 0);
        assertEquals(API_KEY, prefs.getString("REGISTERED_CP_ID", null));
        String deviceId = app.getSharedPreferences("SdkPreferences", 0).getString("DEVICE_ID", null);
        // The user key saved locally must equal the one the server holds for this cp id and device
        // id.
        assertEquals(prefs.getString("USER_KEY", null), server.getUserKey(API_KEY, deviceId));
        assertNotNull(app.getSharedPreferences("SdkPreferences", 0).getString("XMPP_USERNAME", null));
    }
}
