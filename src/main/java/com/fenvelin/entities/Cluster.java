/*
 * Holds a serializable map cluster: a centroid position plus a point count and a target zoom
 * level. Latitude and longitude come from the centroid, so a cluster can be used wherever a
 * Geolocalizable position is expected.
 */
package com.fenvelin.entities;

import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.util.Geolocalizable;

import java.io.Serializable;

public class Cluster implements Serializable, Geolocalizable {

    LocationCentroid centroid;
    int count, targetZoom;

    public Cluster(LocationCentroid centroid, int count, int targetZoom) {
        this.centroid = centroid;
        this.count = count;
        this.targetZoom = targetZoom;
    }

    public int getCount() {
        return count;
    }

    public int getTargetZoom() {
        return targetZoom;
    }

    @Override
    public Double getLatitude() {
        // Delegates to the centroid, so a cluster built with a null centroid fails here rather
        // than in the constructor.
        return centroid.getLatitude();
    }

    @Override
    public Double getLongitude() {
        return centroid.getLongitude();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTargetZoom(int targetZoom) {
        this.targetZoom = targetZoom;
    }
}
