package com.ralnevan.android.sdk;

/**
 * A {@link Labeled} object has a text label.
 *
 */
interface Labeled {

    /**
     * @return the object's text label
     */
    String getLabel();

}
