package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's background service: it keeps the registered apps and their merged settings, holds the
 * XMPP connection for notifications, and sends user key registrations, location updates and
 * statistics to the push server.
 */
public class MainService extends Service {

    static final int SERVICE_VERSION = 1;

    private static final long DEVICE_STATISTICS_INTERVAL = 24L * 60L * 60L * 1000L;

    interface TaskRunner {
        Future<?> submit(Runnable task);
        void start();
    }

    interface ResponseListener {
        void onServerResponse(String requestId);
    }

    interface ResultListener {
        void onResult(DeviceStatistics stats);
    }

    interface DataListener {
        void onDataReady(LocationData data);
    }

    interface SettingsListener {
        void onAccountDeliveryChanged(String cpId, boolean isOn, int frequency);
        void onAccountSettingChanged(String cpId, boolean isOn);
    }

    /**
     * Runs in the app's process: hands the closed notification records to the service, which
     * sends them.
     */
    static class NotificationStatsSender {
        private final Context context;

        NotificationStatsSender(Context context) {
            this.context = context;
        }

        void sendStats(List<NotificationRecord> records) {
            Bundle bundle = new Bundle();
            bundle.putInt("NOTIFICATION_RECORD_COUNT", records.size());
            for (int i = 0; i < records.size(); i++) {
                records.get(i).save(bundle, Integer.toString(i));
            }
            Intent intent = buildServiceIntent(context);
            intent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_NOTIFICATION_STATISTICS");
            intent.putExtra("NOTIFICATION_RECORDS", bundle);
            context.startService(intent);
        }
    }

    AppRegistry accountStore;
    NotificationSettings settings = new NotificationSettings();
    UserKeyRegistrar registrationManager;
    XmppManager xmppManager;
    TaskRunner taskRunner;
    ExecutorService executor;
    ServiceHandler handler;
    ConnectivityManager connectivityManager;
    LocationManager locationManager;
    LocationListener locationListener;
    String deviceId;
    SharedPreferences.Editor prefsEditor;
    StatisticsSuccessListener sendStatisticsListener;
    boolean pendingLocationUpdate = false;
    long lastSendTime = 0;
    long lastDataTimestamp = 0;
    LocationData lastData;
    int trackingMode = 0;
    RecentItemHistory locationHistory;

    private SharedPreferences prefs;
    private MainServiceStub binder;
    private ConnectivityReceiver connectivityReceiver;
    private ServicePhoneStateListener phoneStateListener;
    private PackageChangeBatcher packageChangeBatcher;
    private StatisticsSenderBridge statisticsSender;

    static Intent buildServiceIntent(Context context) {
        return buildServiceIntentForVersion(context, SERVICE_VERSION);
    }

    static Intent buildServiceIntentForVersion(Context context, int version) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("APP_SETTINGS_SERVICE_VERSION", version);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        deviceId = prefs.getString("DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefsEditor.putString("DEVICE_ID", deviceId);
            prefsEditor.commit();
        }

        executor = Executors.newSingleThreadExecutor();
        taskRunner = new TaskExecutor(this);
        handler = new ServiceHandler(this);
        accountStore = new AppRegistry(this, taskRunner);
        xmppManager = new XmppManager(this, new ConnectionEventHandler(this), taskRunner);
        registrationManager = new UserKeyRegistrar(xmppManager, accountStore, deviceId, handler, new SettingsListener() {
            @Override
            public void onAccountDeliveryChanged(String cpId, boolean isOn, int frequency) {
                updateLocationTracking(cpId, isOn, frequency);
            }

            @Override
            public void onAccountSettingChanged(String cpId, boolean isOn) {
                updateNotificationsDelivery(cpId, isOn);
            }
        });
        sendStatisticsListener = new StatisticsSuccessListener(this);
        statisticsSender = new StatisticsSenderBridge(this);
        packageChangeBatcher = new PackageChangeBatcher();
        locationHistory = new RecentItemHistory();
        binder = new MainServiceStub(this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                taskRunner.submit(new Runnable() {
                    @Override
                    public void run() {
                        sendLocationData(location, null);
                    }
                });
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        phoneStateListener = new ServicePhoneStateListener(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        setAlarm("ACTION_SEND_DEVICE_STATISTICS", DEVICE_STATISTICS_INTERVAL);
        reloadSettings();
        // Starts the stop check: it stops the service once idle with everything off.
        taskRunner.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getStringExtra("SERVICE_ACTION");

        try {
            if (action == null) {
                applySettings();
            } else if ("SERVICE_ACTION_REGISTER_CP_ID".equals(action)) {
                binder.registerCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"),
                        intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"), new CpIdSaver());
            } else if ("SERVICE_ACTION_CHANGE_CP_ID".equals(action)) {
                binder.changeCpId(intent.getStringExtra("APP_SETTINGS_OLD_CP_ID"),
                        intent.getStringExtra("APP_SETTINGS_NEW_CP_ID"),
                        intent.getStringExtra("APP_SETTINGS_NEW_PACKAGE_NAME"), new CpIdSaver());
            } else if ("SERVICE_ACTION_SET_USER_KEY".equals(action)) {
                setUserKey(intent.getStringExtra("APP_SETTINGS_CP_ID"),
                        intent.getStringExtra("APP_SETTINGS_USER_KEY"), false, new UserKeySaver());
            } else if ("SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY".equals(action)) {
                AppRegistration app = accountStore.findAppByCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"));
                if (app != null && app.getUserKey() != null) {
                    setUserKey(app.getCpId(), app.getUserKey(), true, null);
                }
            } else if ("SERVICE_ACTION_SEND_SETTINGS".equals(action)) {
                saveAppSettings(intent);
            } else if ("SERVICE_ACTION_LOCATION_UPDATE".equals(action)) {
                if (settings.isDoLocationUpdates()) {
                    scheduleUpdateDelayed(false, 0);
                }
            } else if ("SERVICE_ACTION_DEVICE_STATISTICS".equals(action)) {
                boolean guaranteed = "DEVICE_STATISTICS_GUARANTEED".equals(intent.getStringExtra("DEVICE_STATISTICS_RATE"));
                if (guaranteed) { // the daily alarm: set the next one
                    setAlarm("ACTION_SEND_DEVICE_STATISTICS", DEVICE_STATISTICS_INTERVAL);
                }
                long lastSent = prefs.getLong("LAST_DEVICE_STATISTICS_TIMESTAMP", 0);
                if (settings.isSendAppStatistics()
                        && (guaranteed || System.currentTimeMillis() - lastSent > DEVICE_STATISTICS_INTERVAL)) {
                    packageChangeBatcher.recordEvent(this, getApiKey(), statisticsSender, isUserKeyEnabled(), guaranteed);
                }
            } else if ("SERVICE_ACTION_PACKAGE".equals(action)) {
                if (settings.isSendAppStatistics() && !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    packageChangeBatcher.onPackageEvent(this, getApiKey(), statisticsSender,
                            intent.getStringExtra("PACKAGE_ACTION"), intent.getStringExtra("PACKAGE_NAME"), 0,
                            isUserKeyEnabled());
                }
            } else if ("SERVICE_ACTION_NOTIFICATION_STATISTICS".equals(action)) {
                if (settings.isSendAppStatistics()) {
                    Bundle bundle = intent.getBundleExtra("NOTIFICATION_RECORDS");
                    List<NotificationRecord> records = new ArrayList<NotificationRecord>();
                    int count = bundle.getInt("NOTIFICATION_RECORD_COUNT");
                    for (int i = 0; i < count; i++) {
                        records.add(new NotificationRecord().load(bundle, Integer.toString(i)));
                    }
                    xmppManager.sendNotificationStatistics(records);
                }
            }
        } catch (RemoteException e) {
            // in-process calls
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        shutdownService();
        unregisterReceiver(connectivityReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Answers the app with the cp id that the service registered.
     */
    private class CpIdSaver extends IRegisterCpIdListener.RegisterCpIdListenerStub {
        @Override
        public void onCpIdRegistered(String cpId) {
            Intent intent = new Intent("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID");
            intent.setPackage(getPackageName());
            intent.putExtra("APP_SETTINGS_CP_ID", cpId);
            sendBroadcast(intent);
        }
    }

    /**
     * Answers the app with the user key once the server registered it.
     */
    private class UserKeySaver extends ISetUserKeyListener.SetUserKeyListenerStub {
        @Override
        public void onUserKeySet(String userKey) {
        }

        @Override
        public void onUserKeyRegistered(String userKey, boolean registered, String message) {
            if (registered) {
                Intent intent = new Intent("com.ralnevan.android.sdk.SAVE_USER_KEY");
                intent.setPackage(getPackageName());
                intent.putExtra("APP_SETTINGS_USER_KEY", userKey);
                sendBroadcast(intent);
            }
        }
    }

    private void saveAppSettings(Intent intent) {
        String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
        AppRegistration app = accountStore.findAppByCpId(cpId);
        if (app == null) {
            app = new AppRegistration();
            app.setCpId(cpId);
        }
        app.setPackageName(intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
        if (intent.getStringExtra("APP_SETTINGS_USER_KEY") != null) {
            app.setUserKey(intent.getStringExtra("APP_SETTINGS_USER_KEY"));
        }
        if (intent.getStringExtra("APP_SETTINGS_PENDING_USER_KEY") != null) {
            app.setPendingUserKey(intent.getStringExtra("APP_SETTINGS_PENDING_USER_KEY"));
        }
        NotificationSettings appSettings = app.getSettings();
        appSettings.setDeliverNotifications(intent.getBooleanExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", appSettings.isDeliverNotifications()));
        appSettings.setDoLocationUpdates(intent.getBooleanExtra("APP_SETTINGS_TRACK_LOCATION", appSettings.isDoLocationUpdates()));
        appSettings.setLocationUpdatesFrequency(intent.getIntExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", appSettings.getLocationUpdatesFrequency()));
        appSettings.setUseGpsProvider(intent.getBooleanExtra("APP_SETTINGS_USE_GPS", appSettings.isUseGpsProvider()));
        appSettings.setGpsProviderFrequency(intent.getIntExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", appSettings.getGpsProviderFrequency()));
        appSettings.setSendAppStatistics(intent.getBooleanExtra("APP_SETTINGS_SEND_APP_STATISTICS", appSettings.isSendAppStatistics()));
        if (!accountStore.addApp(app)) {
            accountStore.saveApp(app);
        }
        reloadSettings();
        applySettings();
    }

    /**
     * Keeps the connection for notifications while delivery is on, and starts location updates
     * when tracking is on.
     */
    private void applySettings() {
        applyNotificationsDelivery();
        restartLocationUpdates(true);
    }

    private void applyNotificationsDelivery() {
        if (settings.isDeliverNotifications()) {
            xmppManager.resume();
        } else {
            xmppManager.releaseConnection();
        }
    }

    private String getApiKey() {
        List<AppRegistration> apps = accountStore.getApps();
        return apps.isEmpty() ? null : apps.get(0).getCpId();
    }

    private boolean isUserKeyEnabled() {
        List<AppRegistration> apps = accountStore.getApps();
        return !apps.isEmpty() && apps.get(0).getUserKey() != null;
    }

    /**
     * Merges the apps' settings; before any app sent its settings, the apps are asked for them.
     */
    void reloadSettings() {
        settings = accountStore.computeSettings(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.ralnevan.android.sdk.SEND_SETTINGS");
                intent.setPackage(getPackageName());
                intent.putExtra("APP_SETTINGS_SERVICE_VERSION", SERVICE_VERSION);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Rebinds the location listener on the handler's thread; with sendNow a location update is
     * started at once. With tracking off, pending location work is dropped.
     */
    void restartLocationUpdates(boolean sendNow) {
        handler.sendEmptyMessage(3);
        if (!settings.isDoLocationUpdates()) {
            for (int what = 0; what <= 4; what++) {
                if (what != 3) {
                    handler.removeMessages(what);
                }
            }
        } else if (sendNow) {
            scheduleUpdateDelayed(false, 0);
        }
    }

    void requestLocationUpdates() {
        if (!settings.isDoLocationUpdates()) {
            return;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    settings.getLocationUpdatesFrequency() * 60L * 1000L, 0, locationListener, Looper.getMainLooper());
        }
        if (settings.isUseGpsProvider() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    settings.getGpsProviderFrequency() * 60L * 1000L, 0, locationListener, Looper.getMainLooper());
        }
    }

    void updateAppStatisticsSending(String cpId, boolean isOn) {
        AppRegistration app = accountStore.findAppByCpId(cpId);
        if (app != null) {
            app.getSettings().setSendAppStatistics(isOn);
            accountStore.saveApp(app);
        }
        reloadSettings();
    }

    void updateLocationTracking(String cpId, boolean isOn, int frequency) {
        AppRegistration app = accountStore.findAppByCpId(cpId);
        if (app != null) {
            app.getSettings().setDoLocationUpdates(isOn);
            if (frequency >= PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
                app.getSettings().setLocationUpdatesFrequency(frequency);
            }
            accountStore.saveApp(app);
        }
        reloadSettings();
        restartLocationUpdates(true);
    }

    void updateNotificationsDelivery(String cpId, boolean isOn) {
        AppRegistration app = accountStore.findAppByCpId(cpId);
        if (app != null) {
            app.getSettings().setDeliverNotifications(isOn);
            accountStore.saveApp(app);
        }
        reloadSettings();
        applyNotificationsDelivery();
    }

    void setUserKey(String cpId, String userKey, boolean force, ISetUserKeyListener listener) throws RemoteException {
        registrationManager.setUserKey(cpId, userKey, force, listener);
    }

    /**
     * Called when a network comes up: resumes the connection for notifications and sends the
     * location update that was held back while offline.
     */
    void resumeConnection() {
        if (settings.isDeliverNotifications()) {
            xmppManager.resume();
        }
        if (pendingLocationUpdate) {
            pendingLocationUpdate = false;
            scheduleUpdateDelayed(false, 0);
        }
    }

    /**
     * With lastLocation, asks for the last known fix (message 2); otherwise checks the timing
     * (message 0).
     */
    void scheduleUpdateDelayed(boolean lastLocation, long delay) {
        int what = lastLocation ? 2 : 0;
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, delay);
    }

    void scheduleDelayedSend(long delay) {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);
    }

    void scheduleNextSend() {
        setAlarm("ACTION_SEND_LOCATION_UPDATE", settings.getLocationUpdatesFrequency() * 60L * 1000L);
    }

    private void setAlarm(String action, long delay) {
        Intent intent = new Intent(this, MainReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + delay, pendingIntent);
    }

    /**
     * Sends the data unless it was already answered by the server.
     */
    void sendLocationInfo(LocationData data) {
        if (lastSendTime >= lastDataTimestamp) {
            return;
        }
        String xml = data.getLabel();
        String hash = null;
        try {
            hash = Sha1Util.sha1Hex(xml);
        } catch (Exception e) {
            // no hash
        }
        xmppManager.sendLocationUpdate(xml, hash, new ResponseListener() {
            @Override
            public void onServerResponse(String requestId) {
                lastSendTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Collects data from the last known fix and hands it to the listener, which sends it.
     */
    void sendTimedData(DataListener listener) {
        Location location = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location known = locationManager.isProviderEnabled(provider) ? locationManager.getLastKnownLocation(provider) : null;
            if (known != null && (location == null || known.getTime() > location.getTime())) {
                location = known;
            }
        }
        LocationData data = collectLocationData(location);
        if (recordLocationData(data)) {
            listener.onDataReady(data);
        }
    }

    /**
     * Sends the data built from this fix and the radios, then calls the listener. Data equal to
     * the last sent is neither sent again nor handed on.
     */
    void sendLocationData(Location location, DataListener listener) {
        LocationData data = collectLocationData(location);
        if (recordLocationData(data)) {
            sendLocationInfo(data);
            if (listener != null) {
                listener.onDataReady(data);
            }
        }
    }

    private boolean recordLocationData(LocationData data) {
        synchronized (locationHistory) {
            locationHistory.add(data);
            trackingMode = locationHistory.getState();
            if (Comparer.areEqual(data, lastData)) {
                return false;
            }
            lastData = data;
            lastDataTimestamp = System.currentTimeMillis();
            return true;
        }
    }

    private LocationData collectLocationData(Location location) {
        LocationData data = new LocationData();
        data.setDeviceId(deviceId);
        data.setClientTimestamp(System.currentTimeMillis());
        data.setSubscribedCpIds(accountStore.getLocationEnabledCpIds());

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) cellLocation;
            CellTowerInfo tower = new CellTowerInfo();
            tower.setCellId(gsm.getCid());
            tower.setLocAreaCode(gsm.getLac());
            String operator = telephonyManager.getNetworkOperator();
            if (operator != null && operator.length() > 3) {
                tower.setMobileCountryCode(Integer.valueOf(operator.substring(0, 3)));
                tower.setMobileNetworkCode(Integer.valueOf(operator.substring(3)));
            }
            tower.setConnected(true);
            data.getCellTowers().add(tower);
        } else if (CdmaCellUtil.getCdmaBaseStationId(cellLocation) != null) {
            CellTower tower = new CellTower(CdmaCellUtil.getCdmaSystemId(cellLocation),
                    CdmaCellUtil.getCdmaNetworkId(cellLocation), CdmaCellUtil.getCdmaBaseStationId(cellLocation));
            tower.setConnected(true);
            data.getCellTowers().add(tower);
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String connectedBssid = (wifiInfo == null) ? null : wifiInfo.getBSSID();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                WifiAccessPoint accessPoint = new WifiAccessPoint();
                accessPoint.setWifiId(result.BSSID);
                accessPoint.setConnected(result.BSSID != null && result.BSSID.equals(connectedBssid));
                data.getWifiAccessPoints().add(accessPoint);
            }
        }

        if (location != null) {
            data.setProvider(location.getProvider());
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                data.setGpsLookup(GeoLocation.fromLocation(location));
            } else if (!data.getWifiAccessPoints().isEmpty()) {
                data.setWifiLookup(GeoLocation.fromLocation(location));
            } else {
                data.setTowerLookup(GeoLocation.fromLocation(location));
            }
        }
        return data;
    }

    /**
     * Drops the connection and the location updates; the service stops next.
     */
    void shutdownService() {
        // Not held for notifications any more, so the close starts no reconnect.
        xmppManager.keepConnected = false;
        xmppManager.stop();
        locationManager.removeUpdates(locationListener);
        handler.removeCallbacksAndMessages(null);
    }
}
