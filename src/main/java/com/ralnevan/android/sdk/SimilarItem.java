package com.ralnevan.android.sdk;

class SimilarItem extends com.ralnevan.android.sdk.ConnectionState implements Comparer.Similar, Labeled {

    @Override
    public boolean equals(Object p1) {
        return this == p1 ? true : !(p1 instanceof SimilarItem) ? false : equals((SimilarItem) p1);
    }

    private boolean equals(SimilarItem p1) {
        return super.equals(p1);
    }

    @Override
    public boolean isSimilar(Object p1) {
        return this == p1 ? true : !(p1 instanceof SimilarItem) ? false : isSimilar((SimilarItem) p1);
    }

    private boolean isSimilar(SimilarItem p1) {
        return super.isSimilar(p1);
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
