/*
 * Groups geolocated items and exposes their centroid as the cluster's own position, so a cluster
 * can stand in for its items wherever a Geolocalizable is expected. The centroid is computed
 * lazily with JTS on the first read and cached until the next addItem.
 */
package com.belveria.data;

import android.location.Location;

import com.fenvelin.libs.util.Geolocalizable;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

public class Cluster implements Geolocalizable {

    /**
     * Add items through addItem; changes made through the list returned by getItems do not reset
     * the cached centroid.
     */
    private List<Geolocalizable> mElements = new ArrayList<Geolocalizable>();
    private Location mCentroid;

    public List<Geolocalizable> getItems() {
        return mElements;
    }

    public void addItem(Geolocalizable element) {
        mElements.add(element);
        mCentroid = null;
    }

    private void computeCentroidIfNeeded(){
        if (mCentroid == null) {
            GeometryFactory geometryFactory = new GeometryFactory();
            Point[] points = new Point[mElements.size()];
            for (int i = 0; i < mElements.size(); i++){
                // JTS coordinates are x then y, so longitude goes first. The centroid is a plain
                // planar average of degree values, e.g. items at latitude 0, longitude 0 and
                // latitude 0, longitude 2 give longitude 1.
                points[i] = geometryFactory.createPoint(new Coordinate(mElements.get(i).getLongitude(), mElements.get(i).getLatitude()));
            }
            MultiPoint mp = geometryFactory.createMultiPoint(points);
            Coordinate centroid = mp.getCentroid().getCoordinate();
            Location location = new Location("fenvelin");
            location.setLatitude(centroid.y);
            location.setLongitude(centroid.x);
            mCentroid = location;
        }
    }

    @Override
    public Double getLatitude() {
        computeCentroidIfNeeded();
        return mCentroid.getLatitude();
    }

    @Override
    public Double getLongitude() {
        computeCentroidIfNeeded();
        return mCentroid.getLongitude();
    }

    public Location getLocation() {
        computeCentroidIfNeeded();
        return mCentroid;
    }

    public int getWeight() {
        return 0;
    }
}
