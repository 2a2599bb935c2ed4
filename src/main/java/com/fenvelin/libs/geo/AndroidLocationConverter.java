/*
 * Converts between Android platform location objects and the library's own Location and
 * GPSLocation types, either one fix at a time or element by element across lists; each converter
 * returns null for null input.
 */
package com.fenvelin.libs.geo;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.tracking.GPSLocation;

import java.util.ArrayList;
import java.util.List;

public class AndroidLocationConverter {

    public static Location toLocation(android.location.Location other){
        if(other==null) return null;
        Location ret = new Location(other.getLatitude(), other.getLongitude());
        // Altitude is narrowed from double to float to fit the elevation field.
        ret.setElevation((float)other.getAltitude());
        ret.setTime(other.getTime());
        return ret;
    }

    public static GPSLocation toGPSLocation(android.location.Location other){
        if(other==null) return null;

        // The platform exposes one accuracy figure, so the same value, truncated toward zero (4.7
        // m becomes 4), fills both horizontal and vertical accuracy.
        return new GPSLocation.Builder(other.getLatitude(), other.getLongitude())
                .setAltitude(other.getAltitude())
                .setSpeed(other.getSpeed())
                .setBearing(other.getBearing())
                .setTime(other.getTime())
                .setAccuracyH((int)other.getAccuracy())
                .setAccuracyV((int)other.getAccuracy())
                .build();
    }

    public static android.location.Location toAndroidLocation(Location other){
        if(other==null) return null;
        // The new object carries a fixed provider string; speed, bearing and accuracy are not
        // copied and stay unset.
        android.location.Location ret = new android.location.Location("fenvelin");
        ret.setLatitude(other.getLatitude());
        ret.setLongitude(other.getLongitude());
        ret.setAltitude(other.getElevation());
        ret.setTime(other.getTime());
        return ret;
    }

    public static List<Location> toLocations(List<android.location.Location> androidLocationList){
        if(androidLocationList == null) return null;
        ArrayList<Location> ret = new ArrayList<Location>();
        // Null elements become null entries because toLocation maps null to null, so the result
        // keeps the input's size and order.
        for (android.location.Location gp : androidLocationList) ret.add(toLocation(gp));
        return ret;
    }

    public static List<android.location.Location> toAndroidLocations(List<Location> locationList){
        if(locationList == null) return null;
        ArrayList<android.location.Location> ret = new ArrayList<android.location.Location>();
        for (Location gp : locationList) ret.add(toAndroidLocation(gp));
        return ret;
    }

}
