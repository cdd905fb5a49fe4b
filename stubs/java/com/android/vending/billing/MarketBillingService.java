/*
 * Stand-in for the Android Market's billing service (com.android.vending, in-app billing API
 * version 1), which can't be had here. It answers as a market with no checkout, where nothing can
 * be paid: billing is supported, a purchase request fails, and purchase information and
 * confirmation requests are taken with a request id (ids count up from 1 per service). It is not
 * in the app's manifest: a test or run binds it as Android would bind the market's service.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;

    private long nextRequestId = 1;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            String method = request.getString("BILLING_REQUEST");
            Log.i("MarketBillingService", method + " from " + request.getString("PACKAGE_NAME"));
            Bundle response = new Bundle();
            if ("REQUEST_PURCHASE".equals(method)) {
                response.putInt("RESPONSE_CODE", RESULT_ERROR);
            } else {
                response.putInt("RESPONSE_CODE", RESULT_OK);
                if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
                    // The market would later broadcast a RESPONSE_CODE for this id; this stub
                    // never does.
                    response.putLong("REQUEST_ID", nextRequestId++);
                }
            }
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
