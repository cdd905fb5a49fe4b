package com.ralnevan.android.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the SDK settings (notifications, location tracking, GPS usage,
 * statistics) and forwards them to the main service.
 */
public final class PersistentLocationManager {

    public static final int MIN_GPS_FREQUENCY = 5;
    public static final int MIN_UPDATES_FREQUENCY = 5;

    private String apiKey;
    Context context;

    /**
     * the ID of the CP that this SDK is currently registered for. Might
     * be null if it was not registered yet or a registration should
     * have been done but has not yet completed.
     */
    private String registeredCpId;
    private String packageName;
    private String userKey;
    private String pendingUserKey;
    private NotificationSettings settings = new NotificationSettings();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * A single-thread executor runs every queued service call one at a time and in submission
     * order, so settings changes reach the main service in the order they were made.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Guards the registration synchronization.
     */
    private Object lock = new Object();

    /**
     * Holds tasks submitted while no service connection exists. It is only touched while holding
     * monitor, and is expected to be drained once the connection sets mainService.
     */
    Queue<Runnable> pendingTasks = new LinkedList<Runnable>();

    /**
     * This is null until the service connection reports the bound service. Runnables passed to
     * runWhenConnected dereference it, so they must only run through that method.
     */
    IMainService mainService = null;

    /**
     * This Integer serves purely as a lock object for mainService and pendingTasks. Its value
     * carries no meaning.
     */
    final Integer monitor = new Integer(0xe001);

    ServiceConnection serviceConnection = new LocationServiceConnection(this);

    private static final NotificationTracker eventSender =
        new NotificationTracker();

    PersistentLocationManager(Context context, boolean sync)
            throws InvalidFormatException {
        initialize(context, sync);
    }

    /**
     * Runs the task on the executor once the main service is bound. If it is not bound yet, the
     * task is queued and a bind is requested. The check and the queueing share monitor, so a task
     * cannot slip between a null check and the connection flushing the queue.
     */
    private void runWhenConnected(final Context context, final Runnable task) {
        executor.submit(new Runnable() {
            public void run() {
                synchronized (monitor) {
                    if (mainService == null) {
                        pendingTasks.offer(task);
                        // A bind is requested for every task queued while disconnected, so several
                        // queued tasks can lead to several bindService calls on the same
                        // connection.
                        bindMainService(context);
                    } else {
                        task.run();
                    }
                }
            }
        });
    }

    /**
     * Records an action for the API key only. The stats sender is built from the given context, so
     * the static tracker holds no reference to this instance.
     */
    static void sendEvent(Context context, final String apiKey,
            final String actionName, final long time) {
        final ActionRecord record = new ActionRecord();
        record.setName(actionName);
        record.setTimestamp(time);
        eventSender.recordEventForCp(apiKey, record,
                new MainService.NotificationStatsSender(context));
    }

    /**
     * This behaves like sendEvent, except that the action is also attributed to the given
     * notification.
     */
    static void sendEventWithKey(Context context, final String notificationId,
            final String apiKey,
            final String actionName, final long time) {
        final ActionRecord record = new ActionRecord();
        record.setName(actionName);
        record.setTimestamp(time);
        eventSender.recordEvent(apiKey, notificationId, record,
                new MainService.NotificationStatsSender(context));
    }

    /**
     * Callback for setting user key asynchronously
     */
    public interface SetUserKeyListener {
        /**
         * Invoked when the user key has been set.
         * @param userKey the key specified when calling {@link
         * PersistentLocationManager#setUserKey(String, SetUserKeyListener)}
         */
        void onUserKeySet(String userKey);

        /**
         * Invoked when the registration of the user key has been answered.
         * @param userKey the key specified when calling {@link
         * PersistentLocationManager#setUserKey(String, SetUserKeyListener)}
         * @param registered true if the user key has been succesfully
         * registered, false otherwise. See the <tt>message</tt> parameter for
         * the reason, if failed.
         * @param message the error message in case of failing to register the
         * user key.
         */
        void onUserKeyRegistered(String userKey, boolean registered,
                String message);
    }

    /**
     * Loads the settings and the API key, starts the registration with the
     * main service and binds to it.
     * @param context the context of the calling application. Must not be null.
     * @throws InvalidFormatException On error calling
     * {@link PersistentLocationManager#readApiKey(Context)}.
     */
    public PersistentLocationManager(Context context)
            throws InvalidFormatException {
        initialize(context, true /* sync */);
        // Binding starts here so that later setters find mainService ready sooner. Until the
        // connection arrives, their calls wait in pendingTasks.
        bindMainService(context);
    }

    /**
     * Settings are loaded before syncRegistration, because the registration compares the stored
     * registered CP ID and user keys with the API key read from the manifest.
     */
    private void initialize(final Context context, boolean sync) {
        if (context == null) {
            // This fails early, because every later step reads preferences and the package from
            // the context.
            throw new NullPointerException();
        }

        this.context = context;
        this.preferences = context.getSharedPreferences("AppPreferences",
                Context.MODE_PRIVATE);
        // A single editor is reused by every save method, and each put is committed right away.
        this.editor = this.preferences.edit();
        this.loadSettings();

        if (sync) {
            syncRegistration();
        }
    }

    /**
     * Changes the registration from the <tt>oldCpId</tt> to the <tt>
     * newCpId</tt>.
     * @param oldCpId it can be null.
     * @param newCpId must be non-null string
     * @param packageName the package name of the calling application
     * @param isServiceBound if true, the call goes through the bound
     * service (binding it first if needed). Otherwise the action is sent with
     * <tt>startService()</tt>.
     */
    private void changeCpId(final String oldCpId, final String newCpId,
            final String packageName, boolean isServiceBound) {
        // When bound, the call waits for the connection and the stored CP ID is updated only by
        // the service's callback. Otherwise the request is fire-and-forget, and registeredCpId
        // stays unchanged here.
        if (isServiceBound) {
            IRegisterCpIdListener.RegisterCpIdListenerStub listener =
                    new IRegisterCpIdListener.RegisterCpIdListenerStub() {

                        public void onCpIdRegistered(String cp)
                                throws RemoteException {
                            // registeredCpId is persisted only once the service confirms, so if it
                            // never confirms, syncRegistration retries on the next start.
                            saveRegisteredCpId(cp);
                        }
                    };

            runWhenConnected(context, new Runnable() {
                public void run() {
                    try {
                        mainService.changeCpId(oldCpId, newCpId, packageName,
                                listener);
                    } catch (RemoteException e) {
                        // TODO log the exception
                    }
                }
            });
        } else {
            Intent i = MainService.buildServiceIntent(context);
            i.putExtra("SERVICE_ACTION",
                    "SERVICE_ACTION_CHANGE_CP_ID");
            i.putExtra("APP_SETTINGS_OLD_CP_ID", oldCpId);
            i.putExtra("APP_SETTINGS_NEW_CP_ID", newCpId);
            i.putExtra("APP_SETTINGS_NEW_PACKAGE_NAME", packageName);
            context.startService(i);
        }
    }

    /**
     * Registers the CP ID specified by the developer to this client.
     * @param cpId this must not be null here.
     * @param packageName the package name of the application
     * @param isServiceBound if true, it invokes the remote service directly.
     * Otherwise it calls <tt>startService()</tt>
     */
    private void registerCpId(final String cpId, final String packageName,
            boolean isServiceBound) {
        // This follows the same bound/unbound split as changeCpId. In the unbound path nothing is
        // saved locally.
        if (isServiceBound) {
            IRegisterCpIdListener.RegisterCpIdListenerStub listener =
                    new IRegisterCpIdListener.RegisterCpIdListenerStub() {

                @Override
                public void onCpIdRegistered(String cp)
                        throws RemoteException {
                    saveRegisteredCpId(cp);
                }
            };

            runWhenConnected(this.context, new Runnable() {
                public void run() {
                    try {
                        mainService.registerCpId(cpId, packageName, listener);
                    } catch (RemoteException e) {
                        // TODO log the exception
                    }
                }
            });
        } else {
            Intent i = MainService.buildServiceIntent(context);
            i.putExtra("SERVICE_ACTION",
                    "SERVICE_ACTION_REGISTER_CP_ID");
            i.putExtra("APP_SETTINGS_CP_ID", cpId);
            i.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
            context.startService(i);
        }
    }

    /**
     * Saves the <tt>deliverNotifications</tt> in the shered preferences and
     * updates it in the notification settings in memory.
     * @param deliverNotifications
     */
    private void saveDeliverNotifications(boolean deliverNotifications) {
        editor.putBoolean("DELIVER_NOTIFICATIONS",
                deliverNotifications);
        // commit() writes synchronously, so the value is on disk before the in-memory settings
        // change.
        editor.commit();
        settings.setDeliverNotifications(deliverNotifications);
    }

    /**
     * Changes the location updates frequency. It updates the shared preferences
     * file and the settings in memory.
     * @param locationUpdatesFrequency the new value of the frequency
     */
    private void saveLocationUpdatesFrequency(int locationUpdatesFrequency) {
        editor.putInt("LOCATION_UPDATES_FREQUENCY",
                locationUpdatesFrequency);
        editor.commit();
        settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
    }

    /**
     * Binds the main service.
     * @param context the context of the current running application. In the
     * <tt>PersistentLocationManager</tt> constructor, the context is not null.
     */
    void bindMainService(Context context) {
        Intent intent = MainService.buildServiceIntent(context);
        context.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Saves the <tt>doLocationUpdates</tt> flag in the shared preferences file
     * and updates it in the settings structure.
     * @param doLocationUpdates
     */
    private void saveDoLocationUpdates(boolean doLocationUpdates) {
        editor.putBoolean("DO_LOCATION_UPDATES", doLocationUpdates);
        editor.commit();
        settings.setDoLocationUpdates(doLocationUpdates);
    }

    /**
     * Loads the settings from the shared preferences file. It initializes the
     * default values, if they are not defined.
     * @throws InvalidFormatException
     */
    private void loadSettings() throws InvalidFormatException {
        // This throws InvalidFormatException when the manifest key is missing or invalid, so
        // construction fails before any registration is attempted.
        apiKey = readApiKey(context);
        packageName = context.getPackageName();

        // read private settings
        registeredCpId = preferences.getString(
                "REGISTERED_CP_ID", registeredCpId);
        userKey = preferences.getString("USER_KEY", userKey);
        pendingUserKey = preferences.getString(
                "PENDING_USER_KEY", pendingUserKey);

        // The defaults come from a freshly built NotificationSettings, so a key that was never
        // saved keeps the value that class starts with.
        boolean defaultDeliverNotifications =
                settings.isDeliverNotifications();
        boolean defaultDoLocationUpdates = settings.isDoLocationUpdates();
        int defaultLocationUpdatesFrequency =
                settings.getLocationUpdatesFrequency();
        boolean defaultUseGpsProvider = settings.isUseGpsProvider();
        int defaultGpsProviderFrequency =
                settings.getGpsProviderFrequency();
        boolean defaultSendAppStatistics = settings.isSendAppStatistics();
        int defaultNotificationIcon = settings.getNotificationIcon();
        int defaultNotificationDetailsIcon =
                settings.getNotificationDetailsIcon();

        boolean deliverNotifications =
                preferences.getBoolean(
                "DELIVER_NOTIFICATIONS", defaultDeliverNotifications);
        boolean doLocationUpdates = preferences.getBoolean(
                "DO_LOCATION_UPDATES", defaultDoLocationUpdates);
        int locationUpdatesFrequency = preferences.getInt(
                "LOCATION_UPDATES_FREQUENCY",
                defaultLocationUpdatesFrequency);

        boolean useGpsProvider = preferences.getBoolean(
                "USE_GPS_PROVIDER",
                defaultUseGpsProvider);
        int gpsProviderFrequency = preferences.getInt(
                "GPS_PROVIDER_FREQUENCY",
                defaultGpsProviderFrequency);

        boolean sendAppStatistics = preferences.getBoolean(
                "SEND_APP_STATISTICS",
                defaultSendAppStatistics);
        int notificationIcon = preferences.getInt(
                "NOTIFICATION_ICON",
                defaultNotificationIcon);
        int notificationDetailsIcon = preferences.getInt(
                "NOTIFICATION_DETAILS_ICON",
                defaultNotificationDetailsIcon);

        settings.setDeliverNotifications(deliverNotifications);
        settings.setDoLocationUpdates(doLocationUpdates);
        settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
        settings.setUseGpsProvider(useGpsProvider);
        settings.setGpsProviderFrequency(gpsProviderFrequency);
        settings.setSendAppStatistics(sendAppStatistics);
        settings.setNotificationIcon(notificationIcon);
        settings.setNotificationDetailsIcon(notificationDetailsIcon);
    }

    /**
     * @param intervalInMinutes
     */
    private void saveGpsProviderFrequency(int intervalInMinutes) {
        editor.putInt("GPS_PROVIDER_FREQUENCY", intervalInMinutes);
        editor.commit();
        settings.setGpsProviderFrequency(intervalInMinutes);
    }

    /**
     * @param pendingUserKey not null
     */
    private void savePendingUserKey(String pendingUserKey) {
        // The pending key is persisted before any remote call. If registration never confirms,
        // syncRegistration resends it on the next start.
        editor.putString("PENDING_USER_KEY", pendingUserKey);
        editor.commit();
        this.pendingUserKey = pendingUserKey;
    }

    /**
     * Saves the <tt>UseGpsProvider</tt> entry in the shared preferences
     * file. It also updates the value of the corresponding entry in the
     * settings structure in memory.
     * @param useGpsProvider
     */
    private void saveUseGpsProvider(boolean useGpsProvider) {
        editor.putBoolean("USE_GPS_PROVIDER", useGpsProvider);
        editor.commit();
        settings.setUseGpsProvider(useGpsProvider);
    }

    /**
     * Registers the CP ID (or changes the registered one) and sets the user
     * key through <tt>startService()</tt>. A random user key is used if none
     * has been set yet; a pending user key that differs from the registered
     * one is sent again.
     */
    private void syncRegistration() {
        // lock serialises registration syncs, so two syncs cannot both register or both generate a
        // user key.
        synchronized (lock) {
            // Nothing is registered without an API key. In practice loadSettings already rejects a
            // missing key.
            if (apiKey != null && apiKey.length() > 0) {
                if (registeredCpId == null) {
                    registerCpId(apiKey, packageName, false /* isServiceBound */);
                } else if (!registeredCpId.equals(apiKey)) {
                    changeCpId(registeredCpId, apiKey,
                            packageName, false /* isServiceBound */);
                }

                // On first run, neither key exists. A random UUID becomes the pending key, so
                // every install gets a user key.
                if (userKey == null && pendingUserKey == null) {
                    applyUserKey(UUID.randomUUID().toString(),
                            null, false /* isServiceBound */);
                } else if (userKey == null || !userKey.equals(pendingUserKey)) {
                    applyUserKey(pendingUserKey,
                            null, false /* isServiceBound */);
                }
            }
        }
    }

    /**
     * Saves the notification icon and updates the value in the settings
     * structure in memory.
     * @param notificationIconId
     */
    private void saveNotificationIcon(int notificationIconId) {
        editor.putInt("NOTIFICATION_ICON", notificationIconId);
        editor.commit();
        settings.setNotificationIcon(notificationIconId);
    }

    /**
     * Saves the <tt>sendAppStatistics</tt>flag in the shared preferences
     * file. It also updates the value of the corresponding entry in the
     * settings structure in memory.
     * @param sendAppStatistics
     */
    private void saveSendAppStatistics(boolean sendAppStatistics) {
        editor.putBoolean("SEND_APP_STATISTICS", sendAppStatistics);
        editor.commit();
        settings.setSendAppStatistics(sendAppStatistics);
    }

    /**
     * Checks the validity of the user-defined API key.
     * @param cpId The string representation of the ralnevan api key. May be null.
     * @return true if the string is a valid version 4 UUID string, false
     * otherwise.
     */
    private boolean isValidApiKey(String cpId) {
        boolean result = false;
                
        try {			
            // Only version 4 UUID strings are accepted. A malformed string makes fromString throw,
            // and the catch turns that into false.
            result = (cpId != null) ? 
                    4 == UUID.fromString(cpId).version() : false;
        } catch (IllegalArgumentException e) {
        }

        return result;
    }

    /**
     * Save the notification icon for the details and updates the values in the
     * settings structure in memory.
     * @param notificationDetailsIconId
     */
    private void saveNotificationDetailsIcon(int notificationDetailsIconId) {
        editor.putInt("NOTIFICATION_DETAILS_ICON",
                notificationDetailsIconId);
        editor.commit();
        settings.setNotificationDetailsIcon(notificationDetailsIconId);
    }

    /**
     * Gets the cpId set by the developer using this SDK
     * @return the cp id. If it is null, the SDK has not been initialized with
     * an API Key.
     */			 	
    String getApiKey() {
        return apiKey;
    }

    /**
     * Reads the API key from meta-data section of the manifest file.
     * @param context the context of the application. Must not be null.
     * @return CP ID.
     * @throws InvalidFormatException - if the cp id is not found or is not
     * a valid UUID string.
     */
    String readApiKey(Context context) throws InvalidFormatException {
        // The manifest is read only once per instance. Later calls return the cached key.
        if (apiKey == null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            try {
                ApplicationInfo applicationInfo = packageManager.
                        getApplicationInfo(packageName,
                                PackageManager.GET_META_DATA);
                if (applicationInfo == null) {
                    throw new InvalidFormatException(
                    "Could not read the api key. No application definition " +
                    "found in the manifest file.");
                }

                Bundle bundle = applicationInfo.metaData;
                if (bundle == null) {
                    throw new InvalidFormatException(
                    "Could not read the api key. No meta data found in the manifest file.");
                }

                String cpId = bundle.getString("RALNEVAN_SDK_API_KEY");
                // This also covers a missing meta-data entry, because getString returns null and
                // null is rejected as invalid.
                if (!isValidApiKey(cpId)) {
                    throw new InvalidFormatException(
                    "The api key format is invalid.");
                }

                apiKey = cpId;
            } catch (PackageManager.NameNotFoundException e) {
                throw new InvalidFormatException(
                "Could not read the api key. It is not defined in the manifest file's meta data.");
            }
        }

        if (apiKey == null) {
            throw new InvalidFormatException(
                    "Could not read the api key because of an unknown error.");
        }

        return apiKey;
    }

    /**
     * Sends the runtime setting to the main service. It is started in the
     * background.
     */
    void sendSettings(int version) {
        // This uses the versioned intent builder with the caller's version, unlike the other
        // service intents. The full settings snapshot, including both user keys, is sent at once.
        Intent intent = MainService.buildServiceIntentForVersion(context, version);
        intent.putExtra("SERVICE_ACTION",
                "SERVICE_ACTION_SEND_SETTINGS");
        intent.putExtra("APP_SETTINGS_CP_ID", apiKey);
        intent.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
        intent.putExtra("APP_SETTINGS_USER_KEY", userKey);
        intent.putExtra("APP_SETTINGS_PENDING_USER_KEY",
                pendingUserKey);
        intent.putExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS",
                settings.isDeliverNotifications());
        intent.putExtra("APP_SETTINGS_TRACK_LOCATION",
                settings.isDoLocationUpdates());
        intent.putExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY",
                settings.getLocationUpdatesFrequency());
        intent.putExtra("APP_SETTINGS_USE_GPS",
                settings.isUseGpsProvider());
        intent.putExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY",
                settings.getGpsProviderFrequency());
        intent.putExtra("APP_SETTINGS_SEND_APP_STATISTICS",
                settings.isSendAppStatistics());
        context.startService(intent);
    }

    /**
     * Save the CP Id.
     * @param cpId
     */
    void saveRegisteredCpId(String cpId) {
        editor.putString("REGISTERED_CP_ID", cpId);
        editor.commit();
        registeredCpId = cpId;
    }

    /**
     * Saves a new pending <tt>userKey</tt> and starts a background operation
     * to store the user key remotely.
     * @param userKey must not be null
     */
    void applyUserKey(final String userKey,
            final SetUserKeyListener listener, boolean isServiceBound) {
        // The key is stored as pending first. It becomes userKey only when the bound service
        // reports registered, so getUserKey returns the pending key until then.
        savePendingUserKey(userKey);
        if (isServiceBound) {
            ISetUserKeyListener.SetUserKeyListenerStub listenerStub =
                    new ISetUserKeyListener.SetUserKeyListenerStub() {

                public void onUserKeyRegistered(
                        String key,
                        boolean registered,
                        String message) throws RemoteException {
                    if (registered) {
                        // Only a successful registration promotes the key. A failed one leaves it
                        // pending, so it is retried on the next sync.
                        saveUserKey(key);
                    }
                    if (listener != null) {
                        listener.onUserKeyRegistered(key, registered, message);
                    }
                }

                public void onUserKeySet(String key) throws RemoteException {
                    if (listener != null) {
                        listener.onUserKeySet(key);
                    }
                }
            };
            
            runWhenConnected(this.context, new Runnable() {
                public void run() {
                    try {
                        // The API key is read when the task runs, not when it is submitted.
                        mainService.setUserKey(apiKey, userKey, listenerStub);
                    } catch (RemoteException e) {
                        // TODO log the exception
                        if (listener != null) {
                            listener.onUserKeyRegistered(userKey, false, e.getMessage());
                        }
                    }
                }
            });
        } else {
            Intent i = MainService.buildServiceIntent(this.context);
            i.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SET_USER_KEY");
            i.putExtra("APP_SETTINGS_CP_ID", apiKey);
            i.putExtra("APP_SETTINGS_USER_KEY", userKey);
            this.context.startService(i);
        }
    }

    /**
     * Saves <tt>userKey</tt> in the shared preferences
     * @param userKey not null
     */
    void saveUserKey(String userKey) {
        editor.putString("USER_KEY", userKey);
        editor.commit();
        this.userKey = userKey;
    }

    /**
     * Checks if user form the UI has allowed notifications or location
     * updates to be enabled.
     * @return true if the user has enabled either one of the services.
     */
    boolean isEnabled() {
        return isDeliveringNotifications() ||
        isTrackingLocation();
    }

    /**
     * Gets the desired frequency to switch to GPS location sources.
     * 
     * @return
     *            the desired interval in minutes.
     */
    public int getGpsUsageFrequency() {
        return settings.getGpsProviderFrequency();
    }

    /**
     * Gets the frequency, in minutes, the SDK will start publishing location
     * updates.
     * @return number of minutes.
     */
    public int getLocationTrackingFrequency() {
        return settings.getLocationUpdatesFrequency();
    }

    /**
     * Gets the user key specified in
     * {@link #setUserKey(String, SetUserKeyListener)}.
     * @return the registered user key, else the pending one. If it hasn't
     * been initialized, it returns null.
     */
    public String getUserKey() {
        // The confirmed key takes precedence, and the pending key is returned before registration
        // completes.
        return (userKey != null) ? userKey : pendingUserKey;
    }

    /**
     * @see com.ralnevan.android.sdk.NotificationSettings#isDeliverNotifications()
     * @return
     *        whether notification delivery is enabled.
     * This value is locally controlled without interaction with the server.
     */
    public boolean isDeliveringNotifications() {
        return settings.isDeliverNotifications();
    }

    /**
     * @see com.ralnevan.android.sdk.NotificationSettings#isSendAppStatistics()
     * @return
     *        true if the API is sending statistics regarding the displayed
     * notifications
     * This value is locally controlled without interaction with the server.
     */
    public boolean isSendingAppStatistics() {
        return settings.isSendAppStatistics();
    }

    /**
     * Gets the setting specified using
     * {@link #setLocationTracking(boolean)}.
     * 
     * @return
     *          true if the location tracking is enabled, false otherwise.
     * This value is locally controlled without interaction with the server.
     */
    public boolean isTrackingLocation() {
        return settings.isDoLocationUpdates();
    }

    /**
     * Gets the status set by the developer specified in
     * {@link #setGpsUsage(boolean)}.
     * @return true if the API is using GPS, when available; false, otherwise.
     * This value is locally controlled without interaction with the server.
     */
    public boolean isUsingGps() {
        return settings.isUseGpsProvider();
    }

    /**
     * Sets whether the API should send app statistics.
     * @param sendAppStatistics
     *        <tt>true</tt> if you want to switch on statistics
     *        otherwise <tt>false</tt>
     */
    public void setAppStatisticsSending(final boolean sendAppStatistics) {
        saveSendAppStatistics(sendAppStatistics);
        runWhenConnected(context, new Runnable() {
            public void run() {
                try {
                    mainService.setAppStatisticsSending(apiKey, sendAppStatistics);
                } catch (RemoteException e) {
                    // TODO log exception
                }
            }
        });
    }

    /**
     * Sets whether the API should attempt to use GPS for location services.
     * 
     * @param useGpsProvider
     */
    public void setGpsUsage(final boolean useGpsProvider) {
        saveUseGpsProvider(useGpsProvider);
        runWhenConnected(context, new Runnable() {
            public void run() {
                try {
                    mainService.setGpsUsage(apiKey, useGpsProvider);
                } catch (RemoteException e) {
                    // TODO log exception
                }
            }
        });
    }

    /**
     * Sets the desired frequency to use GPS when available.
     * 
     * @param minimumDurationInMinutes
     *            number of minutes
     * @return true if successful, if false, the interval must be at least
     * {@link #MIN_GPS_FREQUENCY}.
     */
    public boolean setGpsUsageFrequency(final int minimumDurationInMinutes) {
        boolean result = false;
        // A value below MIN_GPS_FREQUENCY is rejected and nothing is saved or sent. For example, 4
        // returns false, while 5 is saved.
        if (minimumDurationInMinutes >= MIN_GPS_FREQUENCY) {
            saveGpsProviderFrequency(minimumDurationInMinutes);
            runWhenConnected(context, new Runnable() {
                public void run() {
                    try {
                        mainService.setGpsUsageFrequency(apiKey,
                                minimumDurationInMinutes);
                    } catch (RemoteException e) {
                        // TODO log exception
                    }
                }
            });

            result = true;
        }

        return result;
    }

    /**
     * Sets whether the API should publish any location information to the
     * server.
     * @param doLocationUpdates
     */
    public void setLocationTracking(final boolean doLocationUpdates) {
        saveDoLocationUpdates(doLocationUpdates);
        runWhenConnected(context, new Runnable() {
            public void run() {
                try {
                    // The final argument is always 0 from here.
                    mainService.setLocationTracking(apiKey, doLocationUpdates,
                            0);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * Sets the desired frequency to user location updates.
     * 
     * @param minimumDurationInMinutes
     *            number of minutes.
     * @return true if successful, if false, the interval must be at least
     * {@link #MIN_UPDATES_FREQUENCY}.
     */
    public boolean setLocationTrackingFrequency(
            final int minimumDurationInMinutes) {
        boolean result = false;
        // The same rule applies as for GPS. Any value of MIN_UPDATES_FREQUENCY or more is
        // accepted, with no upper bound.
        if (minimumDurationInMinutes >= MIN_UPDATES_FREQUENCY) {
            saveLocationUpdatesFrequency(minimumDurationInMinutes);
            runWhenConnected(context, new Runnable() {
                public void run() {
                    try {
                        mainService.setLocationTrackingFrequency(apiKey,
                                minimumDurationInMinutes);
                    } catch (RemoteException e) {
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Changes the icon used in the notification details.
     * 
     * @param icon
     */
    public void setNotificationDetailsIcon(int icon) {
        // This is stored locally only. Unlike the other setters, no call goes to the main service.
        saveNotificationDetailsIcon(icon);
    }

    /**
     * <p>
     * Sets the icon to be used for each notification
     * </p>
     * @param icon must be a valid icon drawable resource
     */
    public void setNotificationIcon(int icon) {
        saveNotificationIcon(icon);
    }

    /**
     * Sets whether the API should deliver notifications to the user.
     * 
     * @param deliverNotifications
     */
    public void setNotificationsDelivery(final boolean deliverNotifications) {
        saveDeliverNotifications(deliverNotifications);
        runWhenConnected(context, new Runnable() {
            public void run() {
                try {
                    mainService.setNotificationsDelivery(apiKey,
                            deliverNotifications);
                } catch (RemoteException e) {
                }
            }
        });
    }

    /**
     * Sets the user key for the current user. When the register completes,
     * the listener will be notified.
     * @param userKey a non-null string representing the user.
     * @param listener The object listening for events when the {@link
     * PersistentLocationManager#setUserKey(String, SetUserKeyListener)} has
     * been notified; it can be null.
     */
    public void setUserKey(String userKey,
            final SetUserKeyListener listener) {
        applyUserKey(userKey, listener, true /* isServiceBound */);
    }

    /**
     * Shows the activity used to display UI allowing users to change settings
     * relating to interaction with the API.
     * 
     * @param context
     *            the context should be associated with your application.
     * @param showFrequencySettings
     *            if true, it displays the location updates frequency and gps
     *            usage frequency.
     */
    public void showSettingsActivity(Context context,
            boolean showFrequencySettings) {
        String pkgName = context.getPackageName();
        String clsName = SettingsActivity.class.getName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An explicit component in the caller's package is used, so the host application must
        // declare SettingsActivity.
        intent.setComponent(new ComponentName(pkgName, clsName));
        // Outside an activity, the screen needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("SHOW_FREQUENCY_SETTINGS",
                showFrequencySettings);
        context.startActivity(intent);
    }

    /**
     * Instructs the SDK to launch the service used to perform asynchronous
     * work.
     */
    public void startService() {
        Intent intent = MainService.buildServiceIntent(context);
        context.startService(intent);
    }
}
