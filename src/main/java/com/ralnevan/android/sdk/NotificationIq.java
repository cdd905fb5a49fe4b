/*
 * Holds the fields of one notification as a Smack IQ packet and renders its child XML element in
 * the "ralnevan:iq:notification" namespace. Setters and getters only store and return values.
 * getChildElementXML writes only the notificationId, so the other fields stay in this object but
 * are not in the XML it produces.
 */
package com.ralnevan.android.sdk;

/**
 * Notification packet extension. Notifications are XMPP IQ packets that use the namespace "ralnevan:iq:notification".
 *
 */
class NotificationIq extends org.jivesoftware.smack.packet.IQ {

// Objects -------------------------------------------------------------------

    private boolean showThumbs = false;
    /**
     * All of these start null; getChildElementXML reads only notificationId.
     */
    private String notificationId, receivedNotificationId, actionCategories, url, cpId, actionComponent, actionData, details, title, actionLabel, actionName, ticker;
    /**
     * Boxed type, so null means not set rather than zero.
     */
    private Integer groupId;
    /**
     * Boxed, so an unset coordinate stays null instead of reading as 0.0.
     */
    private Double latitude, longitude;

    @Override
    public String getChildElementXML() {
        // Builds the child element. For example, notificationId "n1" gives <notification
        // xmlns="ralnevan:iq:notification"><notificationId>n1</notificationId></notification>
        // followed by one space.
        final StringBuilder s = new StringBuilder();
        s.append("<").append("notification")
                .append(" xmlns=\"").append("ralnevan:iq:notification")
                .append("\">");

        // A null id leaves an empty notification element that holds only the namespace.
        if (notificationId != null) {
            s.append("<").append("notificationId").append(">")
                    .append(this.getNotificationId()).append("</")
                    .append("notificationId").append(">");
        }

        // The closing tag is always written, so the output is a complete element whether or not
        // the id was added.
        s.append("</").append("notification").append("> ");

        return s.toString();
    }

// Accessors (Getters/Setters) -----------------------------------------------

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setShowThumbs(boolean showThumbs) {
        this.showThumbs = showThumbs;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setReceivedNotificationId(String receivedNotificationId) {
        this.receivedNotificationId = receivedNotificationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getReceivedNotificationId() {
        return receivedNotificationId;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTicker() {
        return ticker;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setActionComponent(String actionComponent) {
        this.actionComponent = actionComponent;
    }

    public String getDetails() {
        return details;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getUrl() {
        return url;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getCpId() {
        return cpId;
    }

    public void setActionCategories(String actionCategories) {
        this.actionCategories = actionCategories;
    }

    public String getActionComponent() {
        return actionComponent;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    /**
     * Stays false unless setShowThumbs was called with true.
     */
    public boolean isShowThumbs() {
        return showThumbs;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionCategories() {
        return actionCategories;
    }

    public String getActionData() {
        return actionData;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
