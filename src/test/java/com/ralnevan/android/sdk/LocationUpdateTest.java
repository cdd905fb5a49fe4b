package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

public class LocationUpdateTest extends SdkTestCase {
    private boolean updates(final int count) throws Exception {
        return host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRequestIds().size() >= count;
            }
        }, count > 2 ? 2000 : 20000);
    }

    private Location fix(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(19.05);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Starts the SDK and waits until its start-up XMPP work is done, so that no move of the clock times it out. */
    private void start() throws Exception {
        final XmppManager xmpp = host.service().xmppManager;
        new PersistentLocationManager(app);
        host.step();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (xmpp.taskQueue) {
                    return xmpp.pendingTask == null;
                }
            }
        }, 20000));
    }

    @Test
    public void trackingSendsCellWifiAndFixesEachOnce() throws Exception {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 3456);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(telephony).setNetworkOperator("310260");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -50, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "", -80, 2437)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 47.5));

        start();
        // message 0 asks for the last known fix (message 2) 15 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(updates(1));
        String xml = server.getLocationUpdates().get(0);
        assertTrue(xml, xml.contains("<tower><connected>true</connected><CellId>3456</CellId><LAC>12</LAC><MCC>310</MCC><MNC>260</MNC></tower>"));
        assertTrue(xml, xml.contains("<wifi><connected>true</connected><APId>00:11:22:33:44:55</APId></wifi>"
                + "<wifi><APId>66:77:88:99:aa:bb</APId></wifi>"));
        assertTrue(xml, xml.contains("<gps><Lat>47.5</Lat><Long>19.05</Long><Accuracy>10.0</Accuracy>"));

        // a new network fix is sent once; the same fix again is not
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.6));
        assertTrue(updates(2));
        assertTrue(server.getLocationUpdates().get(1).contains("<wifiLookup><Lat>47.6</Lat>"));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.6));
        // the handler's pending checks find nothing new to send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        updates(3);
        assertEquals(2, server.getLocationUpdates().size());
    }

    @Test
    public void deviceWithoutMobileRadioWaitsForWifiThenSends() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 47.4));

        start();
        // with no network, message 0 polls for one (message 4) every 5 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // message 4 finds wifi at 5 minutes, message 0 follows 15 s later and message 2 (the send)
        // 15 s after that; short moves keep the XMPP queue's 6 s timeout from cancelling the send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(285));
        for (int step = 0; step < 6; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertTrue(updates(1));
        assertTrue(server.getLocationUpdates().get(0).contains("<gps><Lat>47.4</Lat>"));
    }
}
