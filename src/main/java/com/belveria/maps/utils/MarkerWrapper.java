/*
 * Adapts a GMarker to Geolocalizable by reading latitude and longitude from the marker's current
 * position on every call, so nothing is cached.
 */
package com.belveria.maps.utils;

import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.util.Geolocalizable;

public class MarkerWrapper implements Geolocalizable {

    private GMarker mMarker;

    public MarkerWrapper(GMarker marker) {
        mMarker = marker;
    }

    public GMarker getMarker() {
        return mMarker;
    }

    @Override
    public Double getLatitude() {
        return mMarker.getPosition().getLatitude();
    }

    @Override
    public Double getLongitude() {
        return mMarker.getPosition().getLongitude();
    }
}
