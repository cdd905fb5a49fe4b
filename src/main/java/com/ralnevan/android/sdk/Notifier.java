/*
 * Builds and posts status-bar notifications, with their look and grouping driven by settings kept
 * in the "AppPreferences" shared preferences. postNotification packs the notification's fields
 * into a click broadcast and a clear broadcast, each wrapped in a PendingIntent, then hands them
 * to showNotification. showNotification reads the stored vibration, sound, LED and grouping
 * settings, picks the notify id that decides which earlier notification gets replaced, posts it,
 * and passes a "display" event to PersistentLocationManager. The static getters and setters read
 * and write those same preference keys, so a setting takes effect on the next post.
 */
package com.ralnevan.android.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Random;

public class Notifier {
    /**
     * Seeded with the current time; it only supplies notify ids in NO_GROUPING mode, so two posts
     * almost never share an id.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Chooses the notify id when no explicit group id is passed: a fresh random id, a hash of the
     * click target, or the single id -2 shared by every notification.
     */
    public enum GroupingMode {
        NO_GROUPING,
        GROUP_BY_INTENT,
        GROUP_ALL
    }

    private Context context;
    private NotificationManager notificationManager;

    /**
     * Gets the NotificationManager once here so every post goes through the same instance.
     */
    Notifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The ticker, title and details must be non-null, because showNotification runs stripTags on
     * them. The lat and lon values are put into the broadcast as Double extras and may be null.
     */
    void postNotification(String id,
                          String title,
                          String details,
                          int iconId,
                          String ticker,
                          String url,
                          String cpId,
                          boolean showThumbs,
                          String actionComponent,
                          String actionLabel,
                          String actionName,
                          String actionCategories,
                          String actionData,
                          Double lat,
                          Double lon,
                          Integer groupId) {
        // With a null url, the extras and targetHash get an empty string rather than the text
        // "null".
        if (url == null) {
            url = "";
        }

        // An action counts only when its name is non-empty; the categories and data alone do not
        // make one.
        boolean hasAction = (actionName != null && actionName.length() > 0);

        Intent broadcast = new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLICKED");
        broadcast.putExtra("NOTIFICATION_ID", id);
        broadcast.putExtra("NOTIFICATION_CP_ID", cpId);
        broadcast.putExtra("NOTIFICATION_ACTION_COMPONENT", actionComponent);

        // For the "notification" component, the click broadcast carries only the action fields, or
        // the url if there is no action. Any other component also gets the full content (ticker,
        // title, details, thumbs flag and location) to work with.
        if ("notification".equals(actionComponent)) {
            if (hasAction) {
                broadcast.putExtra("NOTIFICATION_ACTION_NAME", actionName);
                broadcast.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
                broadcast.putExtra("NOTIFICATION_ACTION_DATA", actionData);
            } else {
                broadcast.putExtra("NOTIFICATION_URL", url);
            }
        } else {
            broadcast.putExtra("NOTIFICATION_TICKER", ticker);
            broadcast.putExtra("NOTIFICATION_TITLE", title);
            broadcast.putExtra("NOTIFICATION_DETAILS", details);
            broadcast.putExtra("NOTIFICATION_URL", url);
            broadcast.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbs);
            broadcast.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
            broadcast.putExtra("NOTIFICATION_ACTION_NAME", actionName);
            broadcast.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
            broadcast.putExtra("NOTIFICATION_ACTION_DATA", actionData);
            broadcast.putExtra("NOTIFICATION_LOCATION_LATITUDE", lat);
            broadcast.putExtra("NOTIFICATION_LOCATION_LONGITUDE", lon);
        }

        //The purpose of this is to generate a uniquely identifiable intent such that two notification
        //intents with the same action won't end up being deduped by the pending intent stuff
        broadcast.setData(Uri.parse("notif://notification.ralnevan.com/" + cpId + "/" + System.currentTimeMillis()));

        // The request code and flags are both 0, so this PendingIntent stays separate from earlier
        // ones only because the data Uri above differs.
        PendingIntent onClick = PendingIntent.getBroadcast(context, 0, broadcast, 0);
        // Used as the notify id in GROUP_BY_INTENT mode, so posts that open the same target
        // replace each other. Null parts concatenate as "null". For example, component
        // "notification" with no action and url "" hashes the string "notificationfalsenullnull".
        int targetHash = (actionComponent + Boolean.toString(hasAction) + actionName + actionCategories + url).hashCode();

        Intent clearNotification = new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLEARED");
        clearNotification.putExtra("NOTIFICATION_ID", id);
        clearNotification.putExtra("NOTIFICATION_CP_ID", cpId);

        //The purpose of this is to generate a uniquely identifiable intent such that two notification
        //intents with the same action won't end up being deduped by the pending intent stuff
        clearNotification.setData(Uri.parse("notif://notification.ralnevan.com/" + cpId + "/" + System.currentTimeMillis()));

        // Built like onClick; this one fires the CLEARED broadcast when the user dismisses the
        // notification.
        PendingIntent onClear = PendingIntent.getBroadcast(context, 0, clearNotification, 0);
        showNotification(notificationManager, context, onClick, groupId, ticker, title, details, iconId, onClear,
                id, cpId, targetHash);
    }

    /**
     * Returns the class name of the activity that handles the action, categories and data, or null
     * if none matches. The bare-Uri retry below runs only when no usable data was given.
     */
    static String resolveActivityName(Context context, String actionName, String actionCategories, String actionData) {
        String activity = null;
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(actionName);
        addCategories(intent, actionCategories);

        if (actionData != null && actionData.trim().length() > 0) {
            // The whole action data is encoded as one path segment under the fixed base, so
            // slashes in it do not add path levels.
            intent.setData(Uri.parse("notif://notification.ralnevan.com/" + Uri.encode(actionData)));
        }

        ResolveInfo info = pm.resolveActivity(intent, 0);

        if (info != null && info.activityInfo != null) {
            activity = info.activityInfo.name;
        } else if (actionData == null || actionData.trim().length() == 0) {
            // Retried with the bare base Uri so an activity whose filter asks for that scheme and
            // host can still match when no data was supplied.
            intent.setData(Uri.parse("notif://notification.ralnevan.com/"));
            info = pm.resolveActivity(intent, 0);

            if (info != null && info.activityInfo != null) {
                activity = info.activityInfo.name;
            }
        }

        return activity;
    }

    /**
     * Removes every run from '<' to the next '>'; "<b>Hi</b>" becomes "Hi". A '<' with no later
     * '>' stays. A null value throws NullPointerException.
     */
    static String stripTags(String value) {
        return value.replaceAll("\\<[^>]*>", "");
    }

    private void showNotification(NotificationManager notificationManager,
                                  Context context,
                                  PendingIntent pending,
                                  Integer groupId,
                                  String ticker,
                                  String title,
                                  String details,
                                  int iconId,
                                  PendingIntent onClear,
                                  String id,
                                  String cpId,
                                  int notifyId) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not an enum constant
        // name. An unset key falls back to NO_GROUPING here, unlike getGroupingMode, which returns
        // null.
        GroupingMode groupingMode = GroupingMode.valueOf(prefs.getString("NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString()));
        long[] vibrate = Notifier.getVibrationPattern(context);
        Uri sound = Notifier.getSound(context);
        Integer ledARGB = Notifier.getLedColor(context);
        Integer ledOffMS = Notifier.getLedOffDuration(context);
        Integer ledOnMS = Notifier.getLedOnDuration(context);

        Notification notification = new Notification();

        // An empty pattern, whether the count is unset or was removed, switches to the system
        // default vibration.
        if (vibrate.length < 1) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            notification.vibrate = vibrate;
        }

        if (sound == null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notification.sound = sound;
        }

        // With no stored colour the system default lights are used. The on and off durations only
        // apply when both are stored; otherwise the colour is set without them.
        if (ledARGB == null) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        } else {
            notification.ledARGB = ledARGB;

            if (ledOffMS != null && ledOnMS != null) {
                notification.ledOffMS = ledOffMS;
                notification.ledOnMS = ledOnMS;
            }

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        if (groupId != null) {//Always Group if a group id has been specified
            // The given group id overrides the grouping mode, so any post with the same group id
            // replaces the last one.
            notifyId = groupId;
        } else {
            switch (groupingMode) {
                case NO_GROUPING:
                    notifyId = random.nextInt();
                    break;
                case GROUP_BY_INTENT:
                    // notifyId keeps the hash passed in from postNotification.
                    break;
                case GROUP_ALL:
                    // One fixed id for every notification, so each new post replaces the previous
                    // one.
                    notifyId = -2;
                    break;
                default:
                    notifyId = -1;
                    break;
            }
        }
        notification.icon = iconId;
        notification.tickerText = stripTags(ticker).replaceAll("\\<[^>]*>", "");//Second strip pass on the ticker text
        notification.when = System.currentTimeMillis();
        // The title and details lose their markup the same way as the ticker; the click
        // PendingIntent becomes the content intent.
        notification.setLatestEventInfo(context, stripTags(title), stripTags(details), pending);
        notification.deleteIntent = onClear;
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notifyId, notification);
        // Runs only after notify returns, with the notification's id, cpId, the "display" key and
        // the current time.
        PersistentLocationManager.sendEventWithKey(context, id, cpId,"display",System.currentTimeMillis());
    }

    /**
     * Splits on ';' and skips blank entries; "a;;b" adds "a" and "b". Non-blank entries are added
     * as written, with any surrounding spaces kept. A null intent or null string adds nothing.
     */
    static void addCategories(Intent intent, String actionCategories) {
        if (intent != null && actionCategories != null) {
            String[] actionCategoriesArray = actionCategories.split(";");
            if (actionCategoriesArray != null) {
                for (String category : actionCategoriesArray) {
                    if (category.trim().length() > 0) {
                        intent.addCategory(category);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no mode was ever stored; showNotification treats that case as NO_GROUPING.
     */
    public static GroupingMode getGroupingMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        GroupingMode ret = null;
        if (prefs.contains("NOTIFICATION_GROUPING_MODE")) {
            ret = GroupingMode.valueOf(prefs.getString("NOTIFICATION_GROUPING_MODE", GroupingMode.NO_GROUPING.toString()));
        }
        return ret;
    }

    /**
     * Returns null rather than 0 when unset, which is what makes showNotification use the default
     * lights.
     */
    public static Integer getLedColor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        Integer ret = null;
        if (prefs.contains("NOTIFICATION_LED_COLOR")) {
            ret = prefs.getInt("NOTIFICATION_LED_COLOR", 0);
        }
        return ret;
    }

    /**
     * Null when unset. Both this value and the on duration must be present for showNotification to
     * apply them.
     */
    public static Integer getLedOffDuration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        Integer ret = null;
        if (prefs.contains("NOTIFICATION_LED_OFF_DURATION")) {
            ret = prefs.getInt("NOTIFICATION_LED_OFF_DURATION", 0);
        }
        return ret;
    }

    public static Integer getLedOnDuration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        Integer ret = null;
        if (prefs.contains("NOTIFICATION_LED_ON_DURATION")) {
            ret = prefs.getInt("NOTIFICATION_LED_ON_DURATION", 0);
        }
        return ret;
    }

    /**
     * A null result makes showNotification use the default sound.
     */
    public static Uri getSound(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        Uri ret = null;
        String soundUri = prefs.getString("NOTIFICATION_SOUND", null);

        if (soundUri != null) {
            ret = Uri.parse(soundUri);
        }

        return ret;
    }

    /**
     * Reads the stored count, then the indexed keys. A count of 3 reads
     * NOTIFICATION_VIBRATION_PATTERN0, 1 and 2, and any missing key reads as 0. When no count is
     * stored, the result is an empty array.
     */
    public static long[] getVibrationPattern(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        int count = prefs.getInt("NOTIFICATION_VIBRATION_COUNT", 0);
        long[] ret = new long[count];

        for (int i = 0; i < count; i++) {
            ret[i] = prefs.getLong("NOTIFICATION_VIBRATION_PATTERN" + i, 0);
        }

        return ret;
    }

    /**
     * After removal getLedColor returns null, so posts go back to the default lights.
     */
    public static void removeLedColor(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.remove("NOTIFICATION_LED_COLOR");
        editor.commit();
    }

    /**
     * Removes both durations together, so the colour, if set, is used without a custom pattern.
     */
    public static void removeLedPattern(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.remove("NOTIFICATION_LED_OFF_DURATION");
        editor.remove("NOTIFICATION_LED_ON_DURATION");
        editor.commit();
    }

    public static void removeSound(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.remove("NOTIFICATION_SOUND");
        editor.commit();
    }

    /**
     * With the count removed, getVibrationPattern returns an empty array and posts use the default
     * vibration.
     */
    public static void removeVibrationPattern(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.remove("NOTIFICATION_VIBRATION_COUNT");
        editor.remove("NOTIFICATION_VIBRATION_PATTERN");
        editor.commit();
    }

    /**
     * Stores the constant's name, which is the form showNotification's valueOf expects. A null
     * mode throws NullPointerException.
     */
    public static void setGroupingMode(Context context, GroupingMode mode) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.putString("NOTIFICATION_GROUPING_MODE", mode.toString());
        editor.commit();
    }

    public static void setLedColor(Context context, int color) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

        editor.putInt("NOTIFICATION_LED_COLOR", color);
        editor.commit();
    }

    /**
     * A negative duration makes the call do nothing; the stored values stay as they were.
     */
    public static void setLedPattern(Context context, int offDurationMS, int onDurationMS) {
        if (offDurationMS >= 0 && onDurationMS >= 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

            editor.putInt("NOTIFICATION_LED_OFF_DURATION", offDurationMS);
            editor.putInt("NOTIFICATION_LED_ON_DURATION", onDurationMS);
            editor.commit();
        }
    }

    /**
     * A null Uri is ignored, so removeSound is the way to go back to the default sound.
     */
    public static void setSound(Context context, Uri soundUri) {
        if (soundUri != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

            editor.putString("NOTIFICATION_SOUND", soundUri.toString());
            editor.commit();
        }
    }

    /**
     * An empty pattern is ignored, and a null one throws NullPointerException. When a shorter
     * pattern replaces a longer one, the extra indexed keys stay stored, but the new count stops
     * them from being read.
     */
    public static void setVibrationPattern(Context context, long[] pattern) {
        if (pattern.length > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();

            editor.putInt("NOTIFICATION_VIBRATION_COUNT", pattern.length);

            for (int i = 0; i < pattern.length; i++) {
                editor.putLong("NOTIFICATION_VIBRATION_PATTERN" + i, pattern[i]);
            }

            editor.commit();
        }
    }
}
