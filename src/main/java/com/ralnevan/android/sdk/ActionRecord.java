package com.ralnevan.android.sdk;

import android.os.Bundle;

/**
 * A helper class we use to store action records in a bundle.
 */
class ActionRecord {
    private String name;
    private long timestamp;

    public ActionRecord() {}

    /**
     * Return true if the given action is known by the SDK
     */
    static boolean isKnownAction(ActionRecord r) {
        return "clear".equals(r.getName())
                || "view".equals(r.getName())
                || "close".equals(r.getName())
                || "reboot".equals(r.getName());
    }

    /**
     * Read this record from a bundle using the given index
     */
    public ActionRecord readFrom(Bundle b, String index) {
        name = b.getString("ACTION_NAME" + index);
        timestamp = b.getLong("ACTION_TIMESTAMP" + index);
        return this;
    }

    public String getName() {
        return name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Write this record to a bundle using the given index
     */
    public void writeTo(Bundle b, String index) {
        b.putString("ACTION_NAME" + index, name);
        b.putLong("ACTION_TIMESTAMP" + index, timestamp);
    }
}
