/*
 * Turns the Location points of a recorded Trace into a GLatLngPath that the map library can draw,
 * keeping only latitude and longitude.
 */
package com.belveria.data;

import android.location.Location;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.LocationPath;

public class MapEngineTrace extends Trace {
    public  MapEngineTrace(LocationPath rawTrace) {
        super(rawTrace);
    }

    /**
     * Builds a new path on each call, in segment order. Altitude, time and accuracy of each
     * Location are dropped.
     */
    public GLatLngPath getPath() {
        GLatLngPath path = new GLatLngPath();
        for(int i=0; i<getSegments().size(); i++) {
            Location l = getSegments().get(i);
            path.addPoint(new GLatLng(l.getLatitude(), l.getLongitude()));
        }
        return path;
    }
}
