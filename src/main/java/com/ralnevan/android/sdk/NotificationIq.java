package com.ralnevan.android.sdk;

/**
 * Notification packet extension. Notifications are XMPP IQ packets that use the namespace "ralnevan:iq:notification".
 *
 */
class NotificationIq extends org.jivesoftware.smack.packet.IQ {

// Objects -------------------------------------------------------------------

    private boolean sticky = false;
    private String notificationId, title, subtitle, image, message, category, extra, url, type, label, tag, sound;
    private Integer priority;
    private Double latitude, longitude;

    @Override
    public String getChildElementXML() {
        final StringBuilder s = new StringBuilder();
        s.append("<").append("notification")
                .append(" xmlns=\"").append("ralnevan:iq:notification")
                .append("\">");

        if (notificationId != null) {
            s.append("<").append("notificationId").append(">")
                    .append(this.getNotificationId()).append("</")
                    .append("notificationId").append(">");
        }

        s.append("</").append("notification").append("> ");

        return s.toString();
    }

// Accessors (Getters/Setters) -----------------------------------------------

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNotificationType() {
        return type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSound() {
        return sound;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImage() {
        return image;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCategory() {
        return category;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isSticky() {
        return sticky;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getExtra() {
        return extra;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
