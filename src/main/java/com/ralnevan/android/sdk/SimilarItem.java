/*
 * Builds on ConnectionState so that equality and similarity checks accept only other SimilarItem
 * instances, while toString and getLabel pass straight to the superclass.
 */
package com.ralnevan.android.sdk;

class SimilarItem extends com.ralnevan.android.sdk.ConnectionState implements Comparer.Similar, Labeled {

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once, and any object that is not a SimilarItem, null included,
        // gives false before super.equals runs.
        return this == other ? true : !(other instanceof SimilarItem) ? false : equals((SimilarItem) other);
    }

    private boolean equals(SimilarItem other) {
        return super.equals(other);
    }

    @Override
    public boolean isSimilar(Object other) {
        // Same guard as equals, then hands off to the superclass's isSimilar.
        return this == other ? true : !(other instanceof SimilarItem) ? false : isSimilar((SimilarItem) other);
    }

    private boolean isSimilar(SimilarItem other) {
        return super.isSimilar(other);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String getLabel() {
        return super.getLabel();
    }

}
