/*
 * Filters location events against the last accepted one: the first always passes, later ones only
 * when both farther than minDistance and later than minMillis.
 */
package com.fenvelin.libs.geo;

import android.location.Location;

import com.fenvelin.libs.filters.EventFilter;
import com.fenvelin.libs.util.android.GeoUtils;

public class LocationFilter implements EventFilter<Location> {

    /**
     * Shared instance holding no state, so every listener using it gets every location.
     */
    public static final LocationFilter EMPTY = new LocationFilter(0, 0) {
        @Override
        public boolean filter(Location location) {
            return true;
        }
    };

    private Location mOldLocation;
    private long mMinMillis;
    private double mMinDistance;

    public LocationFilter(long minMillis, double minDistance) {
        mMinMillis = minMillis;
        mMinDistance = minDistance;
    }

    @Override
    public boolean filter(Location location) {
        if(mOldLocation==null) {
            mOldLocation = location;
            return true;
        } else if(GeoUtils.distanceBetween(mOldLocation, location)<=mMinDistance) {
            return false;
        } else if(location.getTime()-mOldLocation.getTime()<=mMinMillis) {
            return false;
        }
        mOldLocation = location;
        return true;
    }
}
