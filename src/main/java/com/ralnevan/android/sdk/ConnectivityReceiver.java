/*
 * Listens for connectivity broadcasts and asks the owning MainService to resume its connection
 * whenever the network counts as connected; a lost connection triggers nothing here.
 */
package com.ralnevan.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

class ConnectivityReceiver extends BroadcastReceiver {

    final MainService service;

    ConnectivityReceiver(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetworkConnected;

        // The extra is read as a Parcelable and type-checked, so a missing or different extra
        // falls through to asking about the Wi-Fi network directly.
        Parcelable info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (info instanceof NetworkInfo) {
            final NetworkInfo.State state = ((NetworkInfo) info).getState();
            // Only the CONNECTED state counts; CONNECTING or a null state leave the flag false.
            isNetworkConnected = (state != null && NetworkInfo.State.CONNECTED.equals(state));
        } else {
            isNetworkConnected = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .isConnected();
        }

        if (isNetworkConnected) {
            service.resumeConnection();
        }
    }
}
