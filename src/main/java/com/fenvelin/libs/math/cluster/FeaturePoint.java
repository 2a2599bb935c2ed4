package com.fenvelin.libs.math.cluster;

import java.util.Map;

/**
 * A point described by named numeric features ("x" and "y" for a point of the plane).
 * <p>
 * Not generic, so that its members keep their types when a DataPoint is used as a raw type.
 */
public abstract class FeaturePoint {

    public abstract Map<String, Double> getFeatures();

    public Double getX() {
        return getFeatures().get("x");
    }

    public Double getY() {
        return getFeatures().get("y");
    }
}
