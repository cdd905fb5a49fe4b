package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Dispatches system and SDK broadcasts by action. Most branches forward work to MainService
 * through a SERVICE_ACTION extra.
 */
public final class MainReceiver extends BroadcastReceiver {
    /**
     * These stay empty when the constant cannot be read. onReceive calls equals on them, so they
     * must never be null.
     */
    static String powerConnectedAction = "";
    static String powerDisconnectedAction = "";

    // The power actions are read by reflection so that older platforms without them still load this class
    static {
        Field field;
        try {
            // Build.VERSION.SDK is a string. A parse failure is swallowed by the outer catch,
            // which leaves the action empty.
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                try {
                    field = Intent.class.getDeclaredField("ACTION_POWER_CONNECTED");
                    if (field != null) {
                        powerConnectedAction = (String) field.get(null);
                        // Null is mapped to empty so the comparison in onReceive cannot throw.
                        if (powerConnectedAction == null) {
                            powerConnectedAction = "";
                        }
                    }
                } catch (SecurityException e) {
                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
        } catch (Exception e) {
        }
        try {
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                try {
                    field = Intent.class.getDeclaredField("ACTION_POWER_DISCONNECTED");
                    if (field != null) {
                        powerDisconnectedAction = (String) field.get(null);
                        if (powerDisconnectedAction == null) {
                            powerDisconnectedAction = "";
                        }
                    }
                } catch (SecurityException e) {
                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    private static void startLocationUpdate(Context context) {
        Intent serviceIntent = MainService.buildServiceIntent(context);
        serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_LOCATION_UPDATE");
        context.startService(serviceIntent);
    }

    private static void sendDeviceStatistics(Context context, String sendRate) {
        Intent serviceIntent = MainService.buildServiceIntent(context);
        serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_DEVICE_STATISTICS");
        serviceIntent.putExtra("DEVICE_STATISTICS_RATE", sendRate);
        context.startService(serviceIntent);
    }

    private void sendPackageAction(Context context, String action, String packageName, boolean replacing) {
        Intent serviceIntent = MainService.buildServiceIntent(context);
        serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_PACKAGE");
        serviceIntent.putExtra("PACKAGE_ACTION", action);
        serviceIntent.putExtra("PACKAGE_NAME", packageName);
        serviceIntent.putExtra("android.intent.extra.REPLACING", replacing);
        context.startService(serviceIntent);
    }

    /**
     * Returns the stored NOTIFICATION_ICON when it is positive and differs from the default.
     * Otherwise it returns the application icon, or the default when the SDK level is 3 or lower
     * or the lookup fails.
     */
    private int getNotificationIcon(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        int notificationIcon = android.R.drawable.ic_menu_myplaces;
        int iconResId = sharedPreferences.getInt("NOTIFICATION_ICON", android.R.drawable.ic_menu_myplaces);
        if (iconResId > 0 && iconResId != android.R.drawable.ic_menu_myplaces) {
            return iconResId;
        }
        // Fall back to the application icon, looked up by reflection
        try {
            if (Integer.parseInt(Build.VERSION.SDK) <= 3) {
                return notificationIcon;
            }
            // The method is reached by reflection, and any failure falls back to the default icon.
            Object info = ContextWrapper.class.getDeclaredMethod("getApplicationInfo", new Class[0]).invoke(context, new Object[0]);
            if (info != null) {
                return ((PackageItemInfo) info).icon;
            }
            return notificationIcon;
        } catch (Exception e) {
        }
        return notificationIcon;
    }

    private static void registerUserKeyRedundantly(Context context, String cpId) {
        Intent serviceIntent = MainService.buildServiceIntent(context);
        serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY");
        serviceIntent.putExtra("APP_SETTINGS_CP_ID", cpId);
        context.startService(serviceIntent);
    }

    /**
     * delay is in milliseconds and is added to wall-clock time. RTC_WAKEUP wakes the device when
     * the alarm is due. rebootTimestamp is carried in the intent as REBOOT_TIMESTAMP.
     */
    public static void setStartupDelayAlarm(Context context, long delay, long rebootTimestamp) {
        Intent alarmIntent = new Intent(context, MainReceiver.class);
        alarmIntent.setAction("STARTUP_DELAY_ALARM_ACTION");
        alarmIntent.putExtra("REBOOT_TIMESTAMP", rebootTimestamp);
        // The alarm intents match under filterEquals, so setting another alarm this way replaces
        // the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15290, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    public void onReceive(Context context, Intent intent) {
        long currentTime = System.currentTimeMillis();
        String action = intent.getAction();
        if (action != null) {
            if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                // nextInt(120000) gives 0 to 119999, and adding 60000 places the alarm one to
                // three minutes after boot. currentTime is passed on as the reboot time.
                setStartupDelayAlarm(context, new Random(System.currentTimeMillis()).nextInt(180000 - 60000) + 60000, currentTime);
            } else if ("STARTUP_DELAY_ALARM_ACTION".equals(action)) {
                try {
                    PersistentLocationManager persistentLocationManager = new PersistentLocationManager(context, false);
                    // A missing REBOOT_TIMESTAMP extra arrives as -1.
                    PersistentLocationManager.sendEvent(context, persistentLocationManager.getApiKey(), "reboot", intent.getLongExtra("REBOOT_TIMESTAMP", -1));
                    if (persistentLocationManager.isEnabled()) {
                        persistentLocationManager.startService();
                    }
                    sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");
                } catch (InvalidFormatException e) {
                    Log.e("PushSDK1042", "ERROR: " + e.getMessage(), e);
                }
            } else if ("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equals(action)) {
                // The package name is the data string with its scheme prefix removed. For example,
                // "package:com.example.app" becomes "com.example.app".
                sendPackageAction(context, action, intent.getDataString().replace(intent.getData().getScheme() + ":", ""), intent.getBooleanExtra("android.intent.extra.REPLACING", false));
            } else if (powerConnectedAction.equals(action)) {
                sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");
                String apiKey = new PersistentLocationManager(context, true).getApiKey();
                // Redundant registration runs only when an API key is stored.
                if (apiKey != null && apiKey.length() > 0) {
                    registerUserKeyRedundantly(context, apiKey);
                }
            } else if (powerDisconnectedAction.equals(action)) {
                sendDeviceStatistics(context, "DEVICE_STATISTICS_RATE_LIMIT");
            } else if ("ACTION_SEND_DEVICE_STATISTICS".equals(action)) {
                // An explicit request uses the guaranteed rate, while boot and power events use
                // the limited rate.
                sendDeviceStatistics(context, "DEVICE_STATISTICS_GUARANTEED");
            } else if ("ACTION_SEND_LOCATION_UPDATE".equals(action)) {
                startLocationUpdate(context);
            } else if ("com.ralnevan.android.sdk.SHOW_NOTIFICATION".equals(action)) {
                boolean deliveringNotifications;
                if (new PersistentLocationManager(context, false).isDeliveringNotifications()) {
                    deliveringNotifications = true;
                } else {
                    deliveringNotifications = false;
                }
                if (deliveringNotifications) {
                    Integer notifGroupId;
                    String notifId = intent.getStringExtra("NOTIFICATION_ID");
                    String notifCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
                    String notifTicker = intent.getStringExtra("NOTIFICATION_TICKER");
                    String notifTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                    String notifDetails = intent.getStringExtra("NOTIFICATION_DETAILS");
                    String notifUrl = intent.getStringExtra("NOTIFICATION_URL");
                    // The group id stays null unless the extra is present, so an absent group is
                    // not confused with -1.
                    if (intent.hasExtra("NOTIFICATION_GROUP_ID")) {
                        notifGroupId = Integer.valueOf(intent.getIntExtra("NOTIFICATION_GROUP_ID", -1));
                    } else {
                        notifGroupId = null;
                    }
                    boolean notifShowThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);
                    String actionComponent = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
                    String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
                    String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
                    String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
                    String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
                    // -1000 lies outside every valid latitude and longitude, so it marks a missing
                    // coordinate.
                    Double latitude = Double.valueOf(intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000.0d));
                    Double longitude = Double.valueOf(intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000.0d));
                    new Notifier(context).postNotification(notifId, notifTitle, notifDetails, getNotificationIcon(context), notifTicker, notifUrl, notifCpId, notifShowThumbs, actionComponent, actionLabel, actionName, actionCategories, actionData, latitude, longitude, notifGroupId);
                }
            } else if ("com.ralnevan.android.sdk.NOTIFICATION_CLICKED".equals(action)) {
                Intent newIntent;
                String notifId = intent.getStringExtra("NOTIFICATION_ID");
                String notifCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
                // The view event is sent before the target intent is built, so it is recorded even
                // if no activity handles the click.
                PersistentLocationManager.sendEventWithKey(context, notifId, notifCpId, "view", System.currentTimeMillis());
                String actionComponent = intent.getStringExtra("NOTIFICATION_ACTION_COMPONENT");
                String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
                String actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
                String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
                String notifUrl = intent.getStringExtra("NOTIFICATION_URL");
                Double latitude = Double.valueOf(intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000.0d));
                Double longitude = Double.valueOf(intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000.0d));
                // For the "notification" component, the notification's own action or URL is
                // opened. Any other value opens NotificationDetailsActivity with the extras copied
                // over.
                if ("notification".equals(actionComponent)) {
                    boolean hasAction;
                    if (actionName == null || actionName.trim().length() <= 0) {
                        hasAction = false;
                    } else {
                        hasAction = true;
                    }
                    if (hasAction) {
                        boolean internal;
                        // An action name starting with this app's package is resolved to one of
                        // its own activities by class name. Any other name becomes an implicit
                        // intent with that action.
                        if (actionName == null || !actionName.startsWith(context.getPackageName())) {
                            internal = false;
                        } else {
                            internal = true;
                        }
                        if (internal) {
                            newIntent = new Intent();
                            String clsName = Notifier.resolveActivityName(context, actionName, actionCategories, actionData);
                            if (clsName != null) {
                                newIntent.setClassName(context.getPackageName(), clsName);
                                Notifier.addCategories(newIntent, actionCategories);
                                if (actionData == null || actionData.trim().length() <= 0) {
                                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(newIntent, 0);
                                    // When the explicit intent does not resolve without data, a
                                    // fixed notif URI is set so that an activity filtering on that
                                    // scheme can match.
                                    if ((resolveInfo == null || resolveInfo.activityInfo == null) && (actionData == null || actionData.trim().length() == 0)) {
                                        newIntent.setData(Uri.parse("notif://notification.pushvendor.example/"));
                                    }
                                } else {
                                    // The action data is URI-encoded into the path.
                                    // NotificationActivity.decodeUriData strips the leading slash
                                    // and decodes it.
                                    newIntent.setData(Uri.parse("notif://notification.pushvendor.example/" + Uri.encode(actionData)));
                                }
                            }
                        } else {
                            newIntent = new Intent(actionName);
                            Notifier.addCategories(newIntent, actionCategories);
                            if (actionData != null && actionData.trim().length() > 0) {
                                newIntent.setData(Uri.parse(actionData));
                            }
                        }
                    } else {
                        // With no action name, notifUrl is opened by a browsable VIEW handler.
                        newIntent = new Intent("android.intent.action.VIEW");
                        newIntent.addCategory("android.intent.category.BROWSABLE");
                        newIntent.setData(Uri.parse(notifUrl));
                    }
                    // NEW_TASK is needed because the receiver's context is not an activity.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    String shortMessage = intent.getStringExtra("NOTIFICATION_TITLE");
                    String longMessage = intent.getStringExtra("NOTIFICATION_DETAILS");
                    String tickerText = intent.getStringExtra("NOTIFICATION_TICKER");
                    String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
                    boolean showThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);
                    String pkgName = context.getPackageName();
                    String clsName = NotificationDetailsActivity.class.getName();
                    newIntent = new Intent();
                    newIntent.setClassName(pkgName, clsName);
                    newIntent.putExtra("NOTIFICATION_ID", notifId);
                    newIntent.putExtra("NOTIFICATION_CP_ID", notifCpId);
                    newIntent.putExtra("NOTIFICATION_TICKER", tickerText);
                    newIntent.putExtra("NOTIFICATION_TITLE", shortMessage);
                    newIntent.putExtra("NOTIFICATION_DETAILS", longMessage);
                    newIntent.putExtra("NOTIFICATION_URL", notifUrl);
                    newIntent.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbs);
                    newIntent.putExtra("NOTIFICATION_ACTION_COMPONENT", actionComponent);
                    newIntent.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
                    newIntent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
                    newIntent.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
                    newIntent.putExtra("NOTIFICATION_ACTION_DATA", actionData);
                    newIntent.putExtra("NOTIFICATION_LOCATION_LATITUDE", latitude);
                    newIntent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", longitude);
                    // The timestamp path gives each details intent different data.
                    newIntent.setData(Uri.parse("notif://" + "notification.pushvendr.example/" + System.currentTimeMillis()));
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // A missing handler shows a toast instead of letting the exception escape
                // onReceive.
                try {
                    context.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No app found to handle this request", Toast.LENGTH_LONG).show();
                }
            } else if ("com.ralnevan.android.sdk.NOTIFICATION_CLEARED".equals(action)) {
                PersistentLocationManager.sendEventWithKey(context, intent.getStringExtra("NOTIFICATION_ID"), intent.getStringExtra("NOTIFICATION_CP_ID"), "clear", System.currentTimeMillis());
            } else if ("com.ralnevan.android.sdk.SEND_SETTINGS".equals(action)) {
                PersistentLocationManager persistentLocationManager = new PersistentLocationManager(context, false);
                int codeVersion = intent.getIntExtra("APP_SETTINGS_SERVICE_VERSION", -1);
                // -1 marks a missing service version, and in that case no settings are sent.
                if (codeVersion != -1) {
                    persistentLocationManager.sendSettings(codeVersion);
                }
            } else if ("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID".equals(action)) {
                String cpId = intent.getStringExtra("APP_SETTINGS_CP_ID");
                new PersistentLocationManager(context, false).saveRegisteredCpId(cpId);
            } else if ("com.ralnevan.android.sdk.SAVE_USER_KEY".equals(action)) {
                String userKey = intent.getStringExtra("APP_SETTINGS_USER_KEY");
                new PersistentLocationManager(context, false).saveUserKey(userKey);
            }
        }
    }
}
