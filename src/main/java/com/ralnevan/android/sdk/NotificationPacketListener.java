package com.ralnevan.android.sdk;

import android.content.Intent;
import android.net.Uri;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Turns incoming notification IQs into a SHOW_NOTIFICATION broadcast, then reconnects and
 * acknowledges them.
 */
class NotificationPacketListener implements PacketListener {

    final XmppManager xmppManager;

    NotificationPacketListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof NotificationIq) {
            NotificationIq iq = (NotificationIq) packet;

            // Only packets whose child XML carries the ralnevan:iq:notification namespace are
            // handled. Other NotificationIq packets are ignored without an ack.
            if (iq.getChildElementXML().contains("ralnevan:iq:notification")) {
                final String id = iq.getReceivedNotificationId();
                final String cpId = iq.getCpId();
                final String ticker = iq.getTicker();
                final String title = iq.getTitle();
                final String details = iq.getDetails();
                final String url = iq.getUrl();
                final Integer notificationGroupId = iq.getGroupId();
                final boolean showThumbs = iq.isShowThumbs();
                final String component = iq.getActionComponent();
                final String label = iq.getActionLabel();
                final String action = iq.getActionName();
                final String categories = iq.getActionCategories();
                final String data = iq.getActionData();
                final Double latitude = iq.getLatitude();
                final Double longitude = iq.getLongitude();

                final Intent notificationIntent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
                notificationIntent.putExtra("NOTIFICATION_ID", id);
                notificationIntent.putExtra("NOTIFICATION_TITLE", title);
                notificationIntent.putExtra("NOTIFICATION_DETAILS", details);
                notificationIntent.putExtra("NOTIFICATION_TICKER", ticker);
                notificationIntent.putExtra("NOTIFICATION_CP_ID", cpId);
                notificationIntent.putExtra("NOTIFICATION_URL", url);
                // The group id extra is only added when present, so receivers can tell it is
                // absent by a missing key.
                if (notificationGroupId != null) {
                    notificationIntent.putExtra("NOTIFICATION_GROUP_ID",
                            notificationGroupId);
                }
                notificationIntent.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbs);
                notificationIntent.putExtra("NOTIFICATION_ACTION_COMPONENT", component);
                notificationIntent.putExtra("NOTIFICATION_ACTION_LABEL", label);
                notificationIntent.putExtra("NOTIFICATION_ACTION_NAME", action);
                notificationIntent.putExtra("NOTIFICATION_ACTION_CATEGORIES", categories);
                notificationIntent.putExtra("NOTIFICATION_ACTION_DATA", data);
                notificationIntent.putExtra("NOTIFICATION_LOCATION_LATITUDE", latitude);
                notificationIntent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", longitude);
                // A data URI built from cpId and the current time keeps intents for separate
                // notifications from matching under Intent.filterEquals.
                notificationIntent.setData(Uri.parse("notif://notification.push.example/" + cpId + "/"
                        + System.currentTimeMillis()));
                // An ordered broadcast delivers to receivers one at a time in priority order, and
                // any of them can abort it.
                xmppManager.context.sendOrderedBroadcast(notificationIntent, null);

                // The ack is built from the incoming IQ and carries the same notification id. It
                // is sent later, on the next connection.
                final NotificationIq ack = XmppManager.toIqResponse(iq);
                ack.setNotificationId(id);

                // The connection is dropped and rebuilt before the ack. If authentication fails,
                // the ack is skipped and the next queued task runs.
                xmppManager.disconnect(null, null);
                Runnable sendAck = new Runnable() {
                    @Override
                    public void run() {
                        // ack here
                        if (xmppManager.isAuthenticated()) {
                            xmppManager.connection.sendPacket(ack);
                        } else {
                            xmppManager.runNextTask();
                        }
                    }
                };
                xmppManager.ensureReconnect(sendAck);
            }
        }
    }
}
