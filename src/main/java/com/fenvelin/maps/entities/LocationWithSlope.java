/*
 * Location that also carries a float slope, which is 0 until setSlope is called; every constructor
 * passes its arguments straight to Location.
 */
package com.fenvelin.maps.entities;

import com.fenvelin.libs.maps.Location;

public class LocationWithSlope extends Location {

    float slope = 0;

    public LocationWithSlope() {
        super();
    }

    public LocationWithSlope(double lat, double lng) {
        super(lat, lng);
    }

    public LocationWithSlope(double lat, double lng, float alt) {
        super(lat, lng, alt);
    }

    public LocationWithSlope(double lat, double lng, float alt, long time) {
        super(lat, lng, alt, time);
    }

    public LocationWithSlope(int latE6, int longE6) {
        super(latE6, longE6);
    }

    public LocationWithSlope(int latE6, int longE6, float alt) {
        super(latE6, longE6, alt);
    }

    public void setSlope(float slope) {
        this.slope = slope;
    }

    public float getSlope() {
        return slope;
    }

    /**
     * Builds the copy through the four-argument constructor from latitude, longitude, elevation
     * and time instead of super.clone, then copies the slope; this body itself never throws
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        LocationWithSlope clone = new LocationWithSlope(getLatitude(), getLongitude(), getElevation(), getTime());
        clone.setSlope(slope);
        return clone;
    }

}
