package com.fenvelin.libs.math.cluster;

/**
 * An item to cluster, with the features (see FeaturePoint) the clustering works on.
 */
public abstract class DataPoint<T> extends FeaturePoint {

    private final T mItem;

    public DataPoint(T item) {
        mItem = item;
    }

    public T getItem() {
        return mItem;
    }
}
