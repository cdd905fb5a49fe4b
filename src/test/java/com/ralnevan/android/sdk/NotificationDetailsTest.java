package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the details screen that a click on a notification opens. */
public class NotificationDetailsTest extends SdkTestCase {
    /** Posts the notification as the SDK does, clicks it and opens the screen that the click started. */
    private ActivityController<NotificationDetailsActivity> open(String id, String url) throws Exception {
        Intent shown = PushNotificationTest.showNotification(id, "details", null, url);
        shown.putExtra("NOTIFICATION_TITLE", "<b>Sale</b>");
        shown.putExtra("NOTIFICATION_DETAILS", "<p>Body</p>");
        shown.putExtra("NOTIFICATION_SHOW_THUMBS", true);
        app.sendOrderedBroadcast(shown, null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(NotificationDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void detailsShowTheNotificationAndRecordItsButtons() throws Exception {
        new PersistentLocationManager(app).setNotificationDetailsIcon(android.R.drawable.star_on);
        NotificationDetailsActivity.setMessageSubjectColor(app, 0xff112233);
        NotificationDetailsActivity.setButtonTextColor(app, 0xff445566);
        NotificationDetailsActivity.setBackgroundDrawable(app, android.R.drawable.dark_header);
        ActivityController<NotificationDetailsActivity> controller = open("d1", "");
        NotificationDetailsActivity details = controller.get();

        TextView title = (TextView) details.findViewById(1921051);
        assertEquals("Sale", title.getText().toString());
        assertEquals(0xff112233, title.getCurrentTextColor());
        assertEquals("<p>Body</p>",
                shadowOf((WebView) details.findViewById(1921052)).getLastLoadDataWithBaseURL().data);
        assertEquals(android.R.drawable.star_on,
                shadowOf(((ImageView) details.findViewById(1921053)).getDrawable()).getCreatedFromResId());
        View root = ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.R.drawable.dark_header, shadowOf(root.getBackground()).getCreatedFromResId());
        TextView share = (TextView) details.findViewById(1921060);
        assertEquals(0xff445566, share.getCurrentTextColor());
        assertEquals(View.GONE, details.findViewById(1921059).getVisibility());

        ThumbVoteView up = (ThumbVoteView) details.findViewById(1921055);
        ThumbVoteView down = (ThumbVoteView) details.findViewById(1921057);
        up.performClick();
        assertEquals(1, up.getVote());
        up.performClick();
        assertEquals(0, up.getVote());
        up.performClick();
        down.performClick();
        assertEquals(0, up.getVote());
        assertEquals(1, down.getVote());

        share.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sale", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));

        details.findViewById(1921050).performClick();
        assertEquals(NotificationSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        details.finish();
        controller.pause();
        assertEquals("[[display, view, thumb up, thumb up, thumb up, thumb down, share, settings, close]]",
                NotificationStatisticsTest.handedToService(app));
    }

    @Test
    public void infoButtonOnlyWhenItsIntentResolves() throws Exception {
        assertEquals(View.GONE, open("i1", "http://example.com/more").get().findViewById(1921059).getVisibility());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        TextView info = (TextView) open("i2", "http://example.com/more").get().findViewById(1921059);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("More Info", info.getText().toString());
        info.performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.com/more", browse.getDataString());
    }

    @Test
    public void phoneLinkWithoutADialerShowsTheRequestError() throws Exception {
        WebView body = (WebView) open("t1", "").get().findViewById(1921052);
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:5551234"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
