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
    static boolean isKnownAction(ActionRecord action) {
        // A null name yields false because each literal is on the left of equals; the record
        // itself must not be null.
        return "clear".equals(action.getName())
                || "view".equals(action.getName())
                || "close".equals(action.getName())
                || "reboot".equals(action.getName());
    }

    /**
     * Read this record from a bundle using the given index
     */
    public ActionRecord readFrom(Bundle bundle, String index) {
        // The index suffix lets several records share one bundle, e.g. index "2" reads
        // "ACTION_NAME2". A missing key leaves a null name and a timestamp of 0.
        name = bundle.getString("ACTION_NAME" + index);
        timestamp = bundle.getLong("ACTION_TIMESTAMP" + index);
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
    public void writeTo(Bundle bundle, String index) {
        // Keys must match the scheme in readFrom, or records written here cannot be read back.
        bundle.putString("ACTION_NAME" + index, name);
        bundle.putLong("ACTION_TIMESTAMP" + index, timestamp);
    }
}
