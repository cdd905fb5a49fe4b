/*
 * Shows the details of one notification passed in the launching intent: its title, HTML body,
 * icon, optional thumbs-up and thumbs-down voting, a settings link, an info button and a share
 * button. onCreate reads styling from the "AppPreferences" shared preferences, which the static
 * setters write, and reads the notification fields from intent extras. It then builds a landscape
 * or portrait view tree in code, chosen by whether the display is wider than it is tall, and calls
 * populateLayout to fill that tree and attach click handlers before setContentView. Both layout
 * builders and populateLayout share a fixed set of numeric view ids, so an id set in a builder
 * must match the id looked up in populateLayout. The builders also store the body WebView and the
 * body text color in fields, which the inner WebViewClient uses after each page load to recolor
 * the body text.
 */
package com.ralnevan.android.sdk;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Each of the settings, like, dislike, info and share clicks is reported through
 * PersistentLocationManager.sendEventWithKey with the two notification ids and the current time in
 * milliseconds.
 */
public final class NotificationDetailsActivity extends NotificationActivity {

    /**
     * Body text color as hex digits with the first two (alpha) digits dropped, written by
     * whichever layout builder ran and read in onPageFinished; for example 0xff333333 becomes
     * "ff333333" and then "333333".
     */
    private String hexColor;

    /**
     * Body WebView created by the layout builder; onPageFinished runs its recoloring script on
     * this field rather than on the view it is handed.
     */
    private WebView webView;

    /**
     * Read from the "NOTIFICATION_ID" extra in onCreate before populateLayout runs; the click
     * listeners read this field at click time, so every event carries it.
     */
    private String notificationId;
    /**
     * Read from the "NOTIFICATION_CP_ID" extra and sent alongside notificationId with every event.
     */
    private String notificationCpId;
    /**
     * Set to this at the start of onCreate; populateLayout, the listeners and onCreateDialog all
     * depend on it being set before they run.
     */
    private Context context;

    /**
     * 
     * @param context
     *            the context whose preferences and application info are read
     * @return The configured details icon, else the application's icon, else
     *         the system default icon.
     */
    private int getNotificationIcon(Context context) {
        // Same preferences file that the static setters write and onCreate reads.
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        int iconId = appPrefs.getInt("NOTIFICATION_DETAILS_ICON",
                android.R.drawable.sym_def_app_icon);
        // The stored id is used only when it is positive and differs from the platform default, so
        // a missing key, a zero or a negative value falls through to the application icon lookup.
        if (iconId > 0 && iconId != android.R.drawable.sym_def_app_icon) {
            return iconId;
        }

        // Fallback if the reflective lookup below is skipped or finds nothing.
        iconId = android.R.drawable.sym_def_app_icon;

        // Icon hasn't been explicitly set, let's try to use the app icon
        try {
            // Build.VERSION.SDK is a string, so it is parsed; a value that does not parse throws
            // and is caught below, leaving the default icon.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkVersion > 3) {
                // getApplicationInfo is looked up by reflection on ContextWrapper;
                // getDeclaredMethod throws rather than returning null when the method is absent,
                // so that case also ends in the catch.
                Method getApplicationInfo = ContextWrapper.class
                        .getDeclaredMethod("getApplicationInfo");

                if (getApplicationInfo != null) {
                    // Invoked on the given context, which in this class is the activity itself.
                    Object appInfoObj = getApplicationInfo.invoke(context);

                    if (appInfoObj != null) {
                        // The result is read through PackageItemInfo only to take its icon
                        // resource id.
                        PackageItemInfo appInfo = ((PackageItemInfo) appInfoObj);
                        iconId = appInfo.icon;
                    }
                }
            }
        } catch (Exception e) {
            // Cannot get the applications icon - Just return default icon
            iconId = android.R.drawable.sym_def_app_icon;
        }

        // One of three outcomes: the stored icon, the application's icon, or the platform default
        // icon.
        return iconId;
    }

    /** Fills the layout with the notification's content and wires up its buttons. */
    private void populateLayout(View layout, final String notificationTitle,
            final String notificationDetails, String notificationUrl,
            int notificationIcon, boolean showThumbs, boolean hasAction,
            String actionLabel, final String actionName,
            String actionCategories, final String actionData, Double latitude,
            Double longitude) {

        // Each label is fetched from ResourceStrings by key, with the English text passed as the
        // third argument.
        String settingsButtonLabel = ResourceStrings.getResourceString(
                context, "settingsButtonLabel", "Settings");
        String iLikeButtonLabel = ResourceStrings.getResourceString(context,
                "iLikeButtonLabel", "I Like");
        String iDontLikeButtonLabel = ResourceStrings.getResourceString(
                context, "iDontLikeButtonLabel", "I Don't Like");
        String moreInfoButtonLabel = ResourceStrings.getResourceString(
                context, "moreInfoButtonLabel", "More Info");
        String shareButtonLabel = ResourceStrings.getResourceString(context,
                "shareButtonLabel", "Share");
        ResourceStrings.getResourceString(context,
                "mapButtonLabel", "Map");
        // Used as the title of the share chooser built in the share listener.
        String shareDialogTitle = ResourceStrings.getResourceString(context,
                "shareNotificationDialogTitle",
                "Share notification via");

        // Both layout builders give the settings text view this id, so the lookup works in either
        // orientation.
        TextView settingsTextView = (TextView) layout
                .findViewById(1921050);
        // The label is wrapped in an underline tag and rendered through Html.fromHtml so it looks
        // like a link.
        settingsTextView.setText(Html.fromHtml("<u>" + settingsButtonLabel
                + "</u>"));
        settingsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // On click, records a "settings" event and then opens the settings screen with the title,
        // details and URL passed through Notifier.stripTags.
        settingsTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PersistentLocationManager.sendEventWithKey(context,
                        notificationId, notificationCpId, "settings", System
                                .currentTimeMillis());
                // An explicit component is built from this application's package and the settings
                // activity's class name, so no intent resolution is involved.
                String pkg = context.getPackageName();
                String cls = NotificationSettingsActivity.class.getName();
                Intent intent = new Intent();
                intent.setClassName(pkg, cls);
                intent.putExtra("NOTIFICATION_TITLE",
                        Notifier.stripTags(notificationTitle));
                intent.putExtra("NOTIFICATION_DETAILS",
                        Notifier.stripTags(notificationDetails));
                // When the notification has an action, onCreate has already replaced the URL with
                // an empty string, so that is what the settings screen receives.
                intent.putExtra("NOTIFICATION_URL",
                        Notifier.stripTags(notificationUrl));
                startActivity(intent);
            }
        });

        TextView title = (TextView) layout
                .findViewById(1921051);
        // The title is rendered as HTML into a plain text view.
        title.setText(Html.fromHtml(notificationTitle));

        WebView message = (WebView) layout.findViewById(1921052);
        // A transparent background lets the message body drawable set on the enclosing scroll view
        // show through.
        message.setBackgroundColor(0);
        // The details are loaded as HTML with no base URL; link clicks then pass through
        // DetailsWebViewClient, and onPageFinished applies the configured text color once loading
        // ends.
        message.loadDataWithBaseURL(null, notificationDetails, "text/html",
                "UTF-8", null);

        ImageView image = (ImageView) layout
                .findViewById(1921053);
        // Resource id chosen by getNotificationIcon in onCreate.
        image.setImageResource(notificationIcon);

        // Do we show the thumbs?
        if (!showThumbs) {
            // This id belongs to the container holding both thumb views and their labels, so
            // hiding it removes the whole voting area in either layout.
            layout.findViewById(1921054)
                    .setVisibility(View.GONE);
        } else {
            // Setup like/dislike buttons
            ThumbVoteView likeVoteView = (ThumbVoteView) layout
                    .findViewById(1921055);
            // Like click: records a "thumb up" event, toggles the like view and clears the dislike
            // view.
            likeVoteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PersistentLocationManager.sendEventWithKey(context,
                            notificationId, notificationCpId, "thumb up",
                            System.currentTimeMillis());
                    // These lookups go through the activity rather than the layout argument;
                    // clicks only arrive after setContentView has attached the layout, so the
                    // views are found.
                    ThumbVoteView likeMessageVoteView = (ThumbVoteView) findViewById(1921055);
                    ThumbVoteView unlikeMessageVoteView = (ThumbVoteView) findViewById(1921057);

                    // If already liked, a second press clears the vote
                    if (likeMessageVoteView.getVote() == 1) {
                        // When getVote() is already 1 the like view gets setVote(1, 0); otherwise
                        // it gets setVote(1, 1), so repeated presses alternate between the two.
                        likeMessageVoteView.setVote(1, 0);
                    } else {
                        likeMessageVoteView.setVote(1, 1);
                    }
                    // The dislike view is reset on every like press, whichever way the like view
                    // was toggled.
                    unlikeMessageVoteView.setVote(0, 0);
                }
            });
            TextView iLikeText = (TextView) layout
                    .findViewById(1921056);
            // Label under the like view.
            iLikeText.setText(iLikeButtonLabel);
            ThumbVoteView dontLikeVoteView = (ThumbVoteView) layout
                    .findViewById(1921057);
            // Dislike click: records a "thumb down" event, clears the like view and toggles the
            // dislike view, the mirror image of the like listener.
            dontLikeVoteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PersistentLocationManager.sendEventWithKey(context,
                            notificationId, notificationCpId, "thumb down",
                            System.currentTimeMillis());
                    ThumbVoteView likeMessageVoteView = (ThumbVoteView) findViewById(1921055);
                    ThumbVoteView unlikeMessageVoteView = (ThumbVoteView) findViewById(1921057);

                    // The like view is reset before the dislike toggle, so a dislike press never
                    // leaves both views set through these listeners.
                    likeMessageVoteView.setVote(1, 0);

                    // If already disliked, a second press clears the vote
                    if (unlikeMessageVoteView.getVote() == 1) {
                        // A second press on an already-disliked view sets it back with setVote(0,
                        // 0).
                        unlikeMessageVoteView.setVote(0, 0);
                    } else {
                        unlikeMessageVoteView.setVote(0, 1);
                    }
                }
            });
            TextView iDontLikeText = (TextView) layout
                    .findViewById(1921058);
            // Label under the dislike view.
            iDontLikeText.setText(iDontLikeButtonLabel);
        }

        // Do we show the info button?
        Button infoButton = (Button) layout
                .findViewById(1921059);
        // showInfoButton is set only once some intent resolves; isAppInternal and useBaseDataUri
        // are kept so the click intent built later matches the intent that resolved.
        boolean showInfoButton = false;
        final Intent infoIntent;
        boolean isAppInternal = false;
        // Becomes true only when an internal action without data resolved after the bare base URI
        // was added as its data.
        boolean useBaseDataUri = false;

        if (hasAction) {
            // An action counts as internal when its name starts with this application's package
            // name; for example with package "com.example.app", action "com.example.app.SHOW" is
            // internal and "android.intent.action.VIEW" is not.
            isAppInternal = (actionName != null && actionName
                    .startsWith(context.getPackageName()));

            // This intent only probes resolution through PackageManager; the button starts a
            // separately built intent.
            infoIntent = new Intent(actionName);
            Notifier.addCategories(infoIntent, actionCategories);

            showInfoButton = false;

            // Internal actions carry their data inside the notification
            // handler URI
            if (isAppInternal) {
                // Blank or whitespace-only data leaves the intent without data.
                if (actionData != null && actionData.trim().length() > 0) {
                    // The data is encoded with Uri.encode and appended to the fixed base URI, so
                    // for example "a b/c" becomes the path segment "a%20b%2Fc".
                    infoIntent.setData(Uri.parse("notif://notification.sdk.example/"
                            + Uri.encode(actionData)));
                }
            } else {
                if (actionData != null && actionData.trim().length() > 0) {
                    // External actions take the data as given
                    infoIntent.setData(Uri.parse(actionData));
                }
            }

            // Check if action is valid by resolving it; an internal action
            // without data is retried with the bare notification handler URI
            PackageManager pm = context.getPackageManager();
            // With flags 0, resolveActivity returns null when no activity matches the action,
            // categories and data.
            ResolveInfo ri = pm.resolveActivity(infoIntent, 0);
            if (ri != null) {
                showInfoButton = true;
            } else if (isAppInternal) {
                // The retry happens only when there is no data; an internal action whose encoded
                // data does not resolve keeps the button hidden.
                if (actionData == null || actionData.trim().length() == 0) {
                    infoIntent.setData(Uri
                            .parse("notif://notification.sdk.example/"));
                    // Second probe with the bare base URI as data.
                    ri = pm.resolveActivity(infoIntent, 0);
                    if (ri != null) {
                        // Records that the bare base URI was needed, so the click intent also sets
                        // it.
                        useBaseDataUri = true;
                        showInfoButton = true;
                    }
                }
            }
        } else {

            // Without an action the field is used as a URL to browse to

            infoIntent = new Intent(Intent.ACTION_VIEW);
            // Without an action the notification URL is opened as a browsable view intent, and the
            // button shows only if some activity can handle it.
            infoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            infoIntent.setData(Uri.parse(notificationUrl));

            ResolveInfo ri = context.getPackageManager().resolveActivity(
                    infoIntent, 0);
            if (ri != null) {
                showInfoButton = true;
            }
        }

        // Hidden whenever no probe resolved, including when there is an action that nothing
        // handles.
        if (!showInfoButton) {
            infoButton.setVisibility(View.GONE);
        } else {

            // Determine the name of the button
            String infoBtnLabel = moreInfoButtonLabel;
            // A non-blank action label overrides the default "More Info" label.
            if (actionLabel != null && actionLabel.trim().length() > 0) {
                infoBtnLabel = actionLabel;
            }
            // Button text is set only when the button is shown.
            infoButton.setText(infoBtnLabel);

            // Set the behavior of the button for when clicked
            final Intent clientInfoIntent = new Intent();
            // Rebuilds the intent to start, following the same branches as the probe above.
            if (hasAction) {
                // If action exists for this app, we set the class name directly
                if (isAppInternal) {
                    // For internal actions the target class name comes from
                    // Notifier.resolveActivityName; when it returns null the intent gets neither a
                    // component nor an action.
                    String targetName = Notifier.resolveActivityName(context,
                            actionName, actionCategories, actionData);
                    if (targetName != null) {
                        clientInfoIntent.setClassName(context.getPackageName(),
                                targetName);
                    }
                } else {
                    // An action for another app: set it and let Android
                    // resolve it
                    clientInfoIntent.setAction(actionName);
                }

                // Categories are added in both the internal and external cases, as for the probe.
                Notifier.addCategories(clientInfoIntent, actionCategories);
                // Data is set only in the cases where the probe had data: encoded action data when
                // non-blank, or the bare base URI when useBaseDataUri is true.
                if (isAppInternal) {
                    // Only set data if previously set - See infoIntent set
                    // previously
                    if ((actionData != null && actionData.trim().length() > 0)
                            || useBaseDataUri) {
                        // With null or blank data, which here implies useBaseDataUri, the bare
                        // base URI is used; otherwise the encoded data is appended, the same as in
                        // the probe.
                        clientInfoIntent.setData(Uri
                                .parse(actionData == null
                                        || actionData.trim().length() == 0 ? "notif://notification.sdk.example/"
                                        : "notif://notification.sdk.example/"
                                                + Uri.encode(actionData)));
                    }
                } else {

                    // Set data directly to let Android intent resolver do its
                    // magic
                    if (actionData != null && actionData.trim().length() > 0) {
                        // External data again goes in unencoded, as in the probe.
                        clientInfoIntent.setData(Uri.parse(actionData));
                    }

                }

            } else {
                // Special handling for non-action URLs supplied to info button

                // This is valid because info button only shows if the above
                // *should* resolve
                clientInfoIntent.setAction(Intent.ACTION_VIEW);
                // Same action, category and URL as the probe, so it should resolve when pressed.
                clientInfoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                clientInfoIntent.setData(Uri.parse(notificationUrl));
            }

            // Info click: records an "info" event and starts the prepared intent.
            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PersistentLocationManager.sendEventWithKey(context,
                            notificationId, notificationCpId, "info", System
                                    .currentTimeMillis());
                    try {
                        // If no activity can take the intent, the failure is caught and the error
                        // dialog with id 1857, built in onCreateDialog, is shown.
                        startActivity(clientInfoIntent);
                    } catch (ActivityNotFoundException anfEx) {
                        showDialog(1857);
                    }
                }
            });

        }
        Button shareButton = (Button) layout
                .findViewById(1921060);
        // The share button is always shown, unlike the info button.
        shareButton.setText(shareButtonLabel);
        // Share click: records a "share" event and opens a chooser for sending the notification as
        // plain text.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PersistentLocationManager.sendEventWithKey(context,
                        notificationId, notificationCpId, "share",
                        System.currentTimeMillis());
                // ACTION_SEND with type text/plain, the stripped title as subject and the stripped
                // details as body.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                        Notifier.stripTags(notificationTitle));
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        Notifier.stripTags(notificationDetails));

                // Wrapping the intent in a chooser lets the user pick the target app, with the
                // localized dialog title.
                startActivity(Intent.createChooser(sharingIntent,
                        shareDialogTitle));
            }
        });

    }

    /**
     * Stores the root background resource id under "BACKGROUND_DRAWABLE"; onCreate reads it the
     * next time this activity is created, defaulting to the white color resource.
     */
    public static void setBackgroundDrawable(Context context, int drawableId) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("BACKGROUND_DRAWABLE", drawableId);
        // commit writes synchronously, so the value is in place before a following launch of this
        // screen.
        editor.commit();
    }

    /**
     * Stores the info and share button background under "BUTTON_DRAWABLE"; the builders treat 0 as
     * "keep the platform button background".
     */
    public static void setButtonDrawable(Context context, int drawableId) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("BUTTON_DRAWABLE", drawableId);
        editor.commit();
    }

    /**
     * Stores the info and share button text color; once the "BUTTON_TEXT_COLOR" key exists,
     * onCreate applies its value, even if it is 0.
     */
    public static void setButtonTextColor(Context context, int color) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("BUTTON_TEXT_COLOR", color);
        editor.commit();
    }

    /**
     * Stores an int under the "VIEW" key of the same preferences file.
     */
    public static void setCustomView(Context context, int view) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("VIEW", view);
        editor.commit();
    }

    /**
     * Stores the background resource for the scroll view that frames the body; the default is the
     * platform edit box background.
     */
    public static void setMessageBodyDrawable(Context context, int drawableId) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("MESSAGE_BODY_DRAWABLE", drawableId);
        editor.commit();
    }

    /**
     * Stores the body text color as an ARGB int; the layout builders turn it into hexColor, which
     * onPageFinished injects into the page.
     */
    public static void setMessageBodyTextColor(Context context, int color) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("MESSAGE_BODY_TEXT_COLOR", color);
        editor.commit();
    }

    /**
     * Stores the title text color, applied directly to the title text view.
     */
    public static void setMessageSubjectColor(Context context, int color) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("MESSAGE_SUBJECT_COLOR", color);
        editor.commit();
    }

    /**
     * Stores the settings link text color; onCreate supplies its own default when the key is
     * missing.
     */
    public static void setSettingsButtonTextColor(Context context, int color) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("SETTINGS_BUTTON_TEXT_COLOR", color);
        editor.commit();
    }

    /**
     * Stores the text color shared by the like and dislike labels.
     */
    public static void setThumbsTextColor(Context context, int color) {
        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);
        Editor editor = appPrefs.edit();
        editor.putInt("THUMBS_TEXT_COLOR", color);
        editor.commit();
    }

    /**
     * Builds the landscape tree: a left column with title and scrollable body taking the spare
     * width, and a right column with the settings link, the icon, and a row of the thumbs column
     * beside the info and share buttons. The returned view is not attached; populateLayout fills
     * it using the ids set here.
     */
    View createLandscapeLayout(Context context, int backgroundDrawable,
            int buttonDrawable, int messageSubjectColor,
            int messageBodyDrawable, int messageBodyTextColor,
            int thumbsTextColor, int settingsButtonTextColor,
            Integer buttonTextColor) {

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setBackgroundResource(backgroundDrawable);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Both are FILL_PARENT, so the root matches its parent rather than any measured screen
        // size.
        int screenWidth = FILL_PARENT;
        int screenHeight = FILL_PARENT;
        rootLayout.setPadding(5, 5, 5, 5);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                screenWidth, screenHeight);
        rootLayout.setLayoutParams(rootParams);

        /*
         * Left hand side
         */
        LinearLayout lhsLayout = new LinearLayout(context);
        lhsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lhsParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, screenHeight);
        // Weight 1 gives the left column all width left over after the right column takes its
        // wrapped width.
        lhsParams.weight = 1;
        lhsLayout.setLayoutParams(lhsParams);
        rootLayout.addView(lhsLayout);

        TextView title = new TextView(context);
        title.setId(1921051);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(24);
        title.setTextColor(messageSubjectColor);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        titleParams.setMargins(0, 5, 0, 10);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(titleParams);
        lhsLayout.addView(title);

        ScrollView messageBodyScrollView = new ScrollView(context);
        messageBodyScrollView.setBackgroundResource(messageBodyDrawable);
        messageBodyScrollView.setPadding(5, 5, 5, 5);
        LinearLayout.LayoutParams messageBodyScrollViewParams = new LinearLayout.LayoutParams(
                FILL_PARENT, FILL_PARENT);

        // Weight 1 lets the body take the height left under the title.
        messageBodyScrollViewParams.weight = 1;
        messageBodyScrollView.setLayoutParams(messageBodyScrollViewParams);
        lhsLayout.addView(messageBodyScrollView);

        // The message body, looked up when the layout is populated
        webView = new WebView(context);
        // JavaScript is enabled so the javascript: URL loaded in onPageFinished can run and set
        // the body color.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setId(1921052);
        // Example: 0xff222222 gives "ff222222" from toHexString and "222222" after dropping two
        // characters.
        hexColor = Integer.toHexString(messageBodyTextColor).substring(2);
        // Link clicks and page completion in the body are handled by the inner client.
        webView.setWebViewClient(new DetailsWebViewClient());
        webView.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT));
        messageBodyScrollView.addView(webView);

        /*
         * Right hand side
         */

        // The overall RHS layout
        LinearLayout rhsLayout = new LinearLayout(context);
        rhsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rhsParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, screenHeight);
        rhsParams.setMargins(5, 0, 0, 0);
        rhsLayout.setLayoutParams(rhsParams);

        rootLayout.addView(rhsLayout);

        TextView settingsButtonTextView = new TextView(context);
        // Id looked up by populateLayout to set the underlined label and the settings click
        // handler.
        settingsButtonTextView.setId(1921050);

        settingsButtonTextView.setTextSize(12);
        settingsButtonTextView.setTextColor(settingsButtonTextColor);
        LinearLayout.LayoutParams settingsButtonTextViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        settingsButtonTextViewParams.setMargins(0, 0, 3, 10);
        settingsButtonTextViewParams.gravity = Gravity.RIGHT;

        settingsButtonTextView.setLayoutParams(settingsButtonTextViewParams);
        rhsLayout.addView(settingsButtonTextView);

        ImageView image = new ImageView(context);
        image.setId(1921053);
        // The third argument is a weight of 1, so the icon fills the vertical space between the
        // settings link and the button row.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, 1);
        imageParams.gravity = Gravity.CENTER;
        image.setLayoutParams(imageParams);
        rhsLayout.addView(image);

        // Layout for thumbs buttons and info/share buttons
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        rhsLayout.addView(buttonLayout);

        // Layout for thumbs buttons
        LinearLayout thumbsLayout = new LinearLayout(context);
        // populateLayout hides this container by id when thumbs are not to be shown.
        thumbsLayout.setId(1921054);
        thumbsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams thumbsLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsLayoutParams.setMargins(0, 0, 5, 0);
        thumbsLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        thumbsLayout.setLayoutParams(thumbsLayoutParams);
        buttonLayout.addView(thumbsLayout);

        // The second constructor argument is 1 for the like view and 0 for the dislike view,
        // matching the first argument passed to setVote in the listeners.
        ThumbVoteView likeView = new ThumbVoteView(context, 1, 0);
        likeView.setId(1921055);
        LinearLayout.LayoutParams likeViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        likeViewParams.setMargins(0, 0, 0, 1);
        likeViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        likeView.setLayoutParams(likeViewParams);
        thumbsLayout.addView(likeView);

        TextView thumbsLikeText = new TextView(context);
        thumbsLikeText.setId(1921056);
        thumbsLikeText.setTextColor(thumbsTextColor);
        LinearLayout.LayoutParams thumbsLikeTextParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsLikeTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbsLikeText.setLayoutParams(thumbsLikeTextParams);
        thumbsLayout.addView(thumbsLikeText);

        ThumbVoteView dontLikeView = new ThumbVoteView(context, 0, 0);
        dontLikeView.setId(1921057);
        LinearLayout.LayoutParams dontLikeViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        dontLikeViewParams.setMargins(0, 10, 0, 1);
        dontLikeViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        dontLikeView.setLayoutParams(dontLikeViewParams);
        thumbsLayout.addView(dontLikeView);

        TextView thumbsDontLikeText = new TextView(context);
        thumbsDontLikeText.setId(1921058);
        thumbsDontLikeText.setTextColor(thumbsTextColor);
        // Allows the dislike label to wrap onto more than one line.
        thumbsDontLikeText.setSingleLine(false);
        LinearLayout.LayoutParams thumbsDontLikeTextParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsDontLikeTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbsDontLikeText.setLayoutParams(thumbsDontLikeTextParams);
        thumbsLayout.addView(thumbsDontLikeText);

        // Layout for info/share buttons
        LinearLayout infoShareLayout = new LinearLayout(context);
        infoShareLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoShareLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        infoShareLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        infoShareLayout.setLayoutParams(infoShareLayoutParams);
        buttonLayout.addView(infoShareLayout);

        Button infoButton = new Button(context);
        infoButton.setId(1921059);
        infoButton.setPadding(15, 0, 15, 0);
        // 0 means no drawable was configured, so the platform button background is kept.
        if (buttonDrawable != 0) {
            infoButton.setBackgroundResource(buttonDrawable);
        }
        // Null means no text color was configured; the boxed Integer lets a stored 0 be told apart
        // from "unset".
        if (buttonTextColor != null) {
            infoButton.setTextColor(buttonTextColor);
        }
        // Full width inside the wrapped column makes the info and share buttons equally wide.
        LinearLayout.LayoutParams infoButtonParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        infoButtonParams.setMargins(0, 0, 0, 2);
        infoButtonParams.gravity = Gravity.CENTER;
        infoButton.setLayoutParams(infoButtonParams);
        infoShareLayout.addView(infoButton);

        // Layout for share button
        Button shareButton = new Button(context);
        shareButton.setId(1921060);
        shareButton.setPadding(15, 0, 15, 0);
        if (buttonDrawable != 0) {
            shareButton.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            shareButton.setTextColor(buttonTextColor);
        }
        LinearLayout.LayoutParams shareButtonParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        shareButtonParams.setMargins(0, 0, 0, 2);
        shareButtonParams.gravity = Gravity.CENTER;
        shareButton.setLayoutParams(shareButtonParams);
        infoShareLayout.addView(shareButton);

        return rootLayout;
    }

    /**
     * Builds the portrait tree: a vertical stack of settings link, title, scrollable body, and a
     * bottom row with the icon and thumbs on the left and the info and share buttons on the right.
     * It sets the same ids and fields as the landscape builder, so populateLayout works on either
     * result.
     */
    View createPortraitLayout(Context context, int backgroundDrawable,
            int buttonDrawable, int messageSubjectColor,
            int messageBodyDrawable, int messageBodyTextColor,
            int thumbsTextColor, int settingsButtonTextColor,
            Integer buttonTextColor) {

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setBackgroundResource(backgroundDrawable);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int screenWidth = FILL_PARENT;
        int screenHeight = FILL_PARENT;
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                screenWidth, screenHeight);
        rootLayout.setLayoutParams(rootParams);

        TextView settingsButtonTextView = new TextView(context);
        settingsButtonTextView.setId(1921050);

        settingsButtonTextView.setTextSize(12);
        settingsButtonTextView.setTextColor(settingsButtonTextColor);
        LinearLayout.LayoutParams settingsButtonTextViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        settingsButtonTextViewParams.setMargins(0, 10, 10, 5);
        // Right gravity places the settings link at the top right corner.
        settingsButtonTextViewParams.gravity = Gravity.RIGHT;

        settingsButtonTextView.setLayoutParams(settingsButtonTextViewParams);
        rootLayout.addView(settingsButtonTextView);

        TextView subject = new TextView(context);
        subject.setId(1921051);
        subject.setTypeface(Typeface.DEFAULT_BOLD);
        subject.setTextSize(24);
        subject.setTextColor(messageSubjectColor);
        LinearLayout.LayoutParams subjectParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        subjectParams.setMargins(5, 0, 5, 15);
        subjectParams.gravity = Gravity.CENTER_HORIZONTAL;
        subject.setLayoutParams(subjectParams);
        rootLayout.addView(subject);

        ScrollView messageBodyScrollView = new ScrollView(context);
        messageBodyScrollView.setBackgroundResource(messageBodyDrawable);
        messageBodyScrollView.setPadding(5, 5, 5, 5);
        LinearLayout.LayoutParams messageBodyScrollViewParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        messageBodyScrollViewParams.setMargins(5, 0, 5, 10);
        messageBodyScrollViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Weight 1 lets the body take all height left after the other rows, pushing the button row
        // to the bottom.
        messageBodyScrollViewParams.weight = 1;
        messageBodyScrollView.setLayoutParams(messageBodyScrollViewParams);
        rootLayout.addView(messageBodyScrollView);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setId(1921052);
        // Same derivation of hexColor as in the landscape builder, for example 0xff222222 to
        // "222222".
        hexColor = Integer.toHexString(messageBodyTextColor).substring(2);
        webView.setWebViewClient(new DetailsWebViewClient());
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        webView.setLayoutParams(webViewParams);
        messageBodyScrollView.addView(webView);

        // Layout for thumbs buttons and info/share buttons
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        buttonLayoutParams.setMargins(5, 0, 5, 5);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        rootLayout.addView(buttonLayout);

        LinearLayout imageLayout = new LinearLayout(context);
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        imageLayoutParams.setMargins(0, 0, 5, 0);
        imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 gives the icon and thumbs column the width not used by the info and share
        // column.
        imageLayoutParams.weight = 1;
        imageLayout.setLayoutParams(imageLayoutParams);
        buttonLayout.addView(imageLayout);

        ImageView image = new ImageView(context);
        image.setId(1921053);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        imageParams.weight = 1;
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(imageParams);
        imageLayout.addView(image);

        // Layout for thumbs buttons
        LinearLayout thumbsLayout = new LinearLayout(context);
        // Same container id as in landscape, so the showThumbs check hides it the same way.
        thumbsLayout.setId(1921054);
        thumbsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams thumbsLayoutParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        thumbsLayoutParams.setMargins(0, 15, 0, 0);

        thumbsLayout.setLayoutParams(thumbsLayoutParams);
        imageLayout.addView(thumbsLayout);

        LinearLayout thumbsLikeLayout = new LinearLayout(context);
        thumbsLikeLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams thumbsLikeLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsLikeLayoutParams.setMargins(0, 0, 5, 0);
        // Equal weights on the like and dislike columns split the thumbs row evenly.
        thumbsLikeLayoutParams.weight = 1;
        thumbsLikeLayout.setLayoutParams(thumbsLikeLayoutParams);
        thumbsLayout.addView(thumbsLikeLayout);

        ThumbVoteView likeView = new ThumbVoteView(context, 1, 0);
        likeView.setId(1921055);
        LinearLayout.LayoutParams likeViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        likeViewParams.setMargins(0, 0, 0, 1);
        likeViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        likeView.setLayoutParams(likeViewParams);
        thumbsLikeLayout.addView(likeView);

        TextView thumbsLikeText = new TextView(context);
        thumbsLikeText.setId(1921056);
        thumbsLikeText.setTextColor(thumbsTextColor);
        LinearLayout.LayoutParams thumbsLikeTextParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsLikeTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbsLikeText.setLayoutParams(thumbsLikeTextParams);
        thumbsLikeLayout.addView(thumbsLikeText);

        LinearLayout thumbsDontLikeLayout = new LinearLayout(context);
        thumbsDontLikeLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams thumbsDontLikeLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsDontLikeLayoutParams.setMargins(5, 0, 0, 0);
        // Matches the weight of the like column.
        thumbsDontLikeLayoutParams.weight = 1;
        thumbsDontLikeLayout.setLayoutParams(thumbsDontLikeLayoutParams);
        thumbsLayout.addView(thumbsDontLikeLayout);

        ThumbVoteView dontLikeView = new ThumbVoteView(context, 0, 0);
        dontLikeView.setId(1921057);
        LinearLayout.LayoutParams dontLikeViewParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        dontLikeViewParams.setMargins(0, 0, 0, 1);
        dontLikeViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        dontLikeView.setLayoutParams(dontLikeViewParams);
        thumbsDontLikeLayout.addView(dontLikeView);

        TextView thumbsDontLikeText = new TextView(context);
        thumbsDontLikeText.setId(1921058);
        thumbsDontLikeText.setTextColor(thumbsTextColor);
        LinearLayout.LayoutParams thumbsDontLikeTextParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        thumbsDontLikeTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbsDontLikeText.setLayoutParams(thumbsDontLikeTextParams);
        thumbsDontLikeLayout.addView(thumbsDontLikeText);

        // Layout for info/share buttons
        LinearLayout infoShareLayout = new LinearLayout(context);
        // Centers the two buttons inside their column.
        infoShareLayout.setGravity(Gravity.CENTER);
        infoShareLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoShareLayoutParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        infoShareLayoutParams.setMargins(5, 0, 0, 0);
        infoShareLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        infoShareLayout.setLayoutParams(infoShareLayoutParams);
        buttonLayout.addView(infoShareLayout);

        Button infoButton = new Button(context);
        infoButton.setId(1921059);
        infoButton.setPadding(15, 0, 15, 0);
        // 0 keeps the platform button background.
        if (buttonDrawable != 0) {
            infoButton.setBackgroundResource(buttonDrawable);
        }
        // Null keeps the platform button text color.
        if (buttonTextColor != null) {
            infoButton.setTextColor(buttonTextColor);
        }
        LinearLayout.LayoutParams infoButtonParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        infoButtonParams.gravity = Gravity.CENTER;
        infoButtonParams.setMargins(0, 0, 0, 2);
        infoButton.setLayoutParams(infoButtonParams);
        infoShareLayout.addView(infoButton);

        // Layout for share button
        Button shareButton = new Button(context);
        shareButton.setId(1921060);
        shareButton.setPadding(15, 0, 15, 0);
        if (buttonDrawable != 0) {
            shareButton.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            shareButton.setTextColor(buttonTextColor);

        }

        LinearLayout.LayoutParams shareButtonParams = new LinearLayout.LayoutParams(
                FILL_PARENT, WRAP_CONTENT);
        shareButtonParams.gravity = Gravity.CENTER;
        shareButtonParams.setMargins(0, 0, 0, 2);
        shareButton.setLayoutParams(shareButtonParams);
        infoShareLayout.addView(shareButton);

        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, then context is set before any preference or view code uses
        // it.
        super.onCreate(savedInstanceState);
        context = this;

        /*
         * Get the appPrefs
         */

        SharedPreferences appPrefs = context.getSharedPreferences(
                "AppPreferences", MODE_PRIVATE);

        // Defaults for the subject, body and thumbs colors all come from the platform's primary
        // light text color.
        Resources res = context.getResources();
        int defaultMessageSubjectColor = res
                .getColor(android.R.color.primary_text_light);
        int defaultMessageBodyColor = res
                .getColor(android.R.color.primary_text_light);
        // The reads below fall back to the white color resource for the background, 0 for the
        // button drawable, the edit box drawable for the body frame and a fixed ARGB value for the
        // settings link; the button text color stays null unless its key is present.
        int defaultThumbsTextColor = res
                .getColor(android.R.color.primary_text_light);

        /*
         * Get background drawable
         */
        int backgroundDrawable = appPrefs.getInt("BACKGROUND_DRAWABLE",
                android.R.color.white);

        /*
         * Get button drawable
         */
        int buttonDrawable = appPrefs.getInt("BUTTON_DRAWABLE", 0);

        /*
         * Get message subject color
         */
        int messageSubjectColor = appPrefs.getInt("MESSAGE_SUBJECT_COLOR",
                defaultMessageSubjectColor);

        /*
         * Get message body drawable
         */
        int messageBodyDrawable = appPrefs.getInt("MESSAGE_BODY_DRAWABLE",
                android.R.drawable.editbox_background);

        /*
         * Get message body color
         */
        int messageBodyTextColor = appPrefs.getInt("MESSAGE_BODY_TEXT_COLOR",
                defaultMessageBodyColor);

        /*
         * Get thumbs text color
         */
        int thumbsTextColor = appPrefs.getInt("THUMBS_TEXT_COLOR",
                defaultThumbsTextColor);

        /*
         * Get settings message color
         */
        int settingsButtonTextColor = appPrefs.getInt(
                "SETTINGS_BUTTON_TEXT_COLOR", 0xff0000ff);

        /*
         * Get button color
         */
        Integer buttonTextColor = appPrefs.contains("BUTTON_TEXT_COLOR") ? appPrefs
                .getInt("BUTTON_TEXT_COLOR", 0)
                : null;

        // Get the intent and it's data
        Intent intent = getIntent();
        // Title, details, URL, thumbs flag, action label, name, categories, data and location all
        // come from intent extras; the string extras are null when absent.
        notificationId = intent.getStringExtra("NOTIFICATION_ID");
        notificationCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
        String notificationTitle = intent
                .getStringExtra("NOTIFICATION_TITLE");
        String notificationDetails = intent
                .getStringExtra("NOTIFICATION_DETAILS");
        String notificationUrl = intent
                .getStringExtra("NOTIFICATION_URL");
        // Thumbs are hidden unless the extra is explicitly true.
        boolean showThumbs = intent.getBooleanExtra(
                "NOTIFICATION_SHOW_THUMBS", false);
        String notificationActionLabel = intent
                .getStringExtra("NOTIFICATION_ACTION_LABEL");
        String notificationActionName = intent
                .getStringExtra("NOTIFICATION_ACTION_NAME");
        String notificationActionCategories = intent
                .getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
        String notificationActionData = intent
                .getStringExtra("NOTIFICATION_ACTION_DATA");
        Double notificationLatitude = intent.getDoubleExtra(
                "NOTIFICATION_LOCATION_LATITUDE", -1000);
        // After these reads, hasAction is true only for a non-blank action name, and in that case
        // the URL is replaced with an empty string before populateLayout sees it.
        Double notificationLongitude = intent.getDoubleExtra(
                "NOTIFICATION_LOCATION_LONGITUDE", -1000);

        // Determine whether this notification has explicit action
        // (app-specific)
        boolean hasAction = (notificationActionName != null && notificationActionName
                .trim().length() > 0);

        // When an action exists, the URL field is not used
        notificationUrl = (hasAction ? "" : notificationUrl);

        // Determine which icon to show in the details view, which may be a
        // custom icon
        int notificationIcon = getNotificationIcon(context);

        // A square display, where width equals height, takes the portrait branch.
        boolean isLandscape;
        Display display = getWindowManager().getDefaultDisplay();

        if ((display.getWidth() > display.getHeight())) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        View layout;
        // Whichever builder runs also sets webView and hexColor, so it must run before
        // populateLayout loads the body.
        if (isLandscape) {
            layout = createLandscapeLayout(context, backgroundDrawable,
                    buttonDrawable, messageSubjectColor, messageBodyDrawable,
                    messageBodyTextColor, thumbsTextColor,
                    settingsButtonTextColor, buttonTextColor);
        } else {
            // Same arguments as the landscape builder.
            layout = createPortraitLayout(context, backgroundDrawable,
                    buttonDrawable, messageSubjectColor, messageBodyDrawable,
                    messageBodyTextColor, thumbsTextColor,
                    settingsButtonTextColor, buttonTextColor);
        }

        // Update the data in the view
        populateLayout(layout, notificationTitle, notificationDetails,
                notificationUrl, notificationIcon, showThumbs, hasAction,
                notificationActionLabel, notificationActionName,
                notificationActionCategories, notificationActionData,
                notificationLatitude, notificationLongitude);

        // Update view
        setContentView(layout);
    }

    /**
     * Builds the managed dialogs requested through showDialog; the activity creates each one on
     * first request and reuses it afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Id 1857 is the one shown when the info button or a tel: link finds no activity to handle
        // it.
        case 1857:
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Request error");
            builder.setMessage("No app found to handle this request.");
            // A null listener on the positive button still dismisses the dialog when it is
            // pressed.
            builder.setPositiveButton("OK", null);
            // Not cancelable, so the back key does not dismiss it; the OK button does.
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        default:
            // Other ids are left to the superclass.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Handles link clicks and page completion for the body WebView.
     */
    private class DetailsWebViewClient extends WebViewClient {

        /**
         * Returning true tells the WebView the click was handled here; returning false lets the
         * WebView load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Check to see if there is a "tel:" stored in the url.
            // If there is, then put up the dialer with this number
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfEx) {
                    // Same error dialog as for the info button.
                    showDialog(1857);
                }
                return true;
            } else if (url.startsWith("http://")) {
                // Plain http links are handed to an external viewer; other schemes, including
                // https, fall through to the return false below and load inside the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Handle all other urls
            return false;
        }

        /**
         * Runs after every load, including the initial loadDataWithBaseURL, and sets the body text
         * color with a script; for example hexColor "333333" gives the color "#333333".
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            webView.loadUrl("javascript:(function() { "
                    + "document.getElementsByTagName('body')[0].style.color = '#"
                    + hexColor + "'; " + "})()");
        }

    }

}
