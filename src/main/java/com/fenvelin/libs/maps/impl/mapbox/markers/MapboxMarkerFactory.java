/*
 * Each call returns a new instance with default settings, so no two callers share an object. The
 * returned objects hold no map and no annotation until setMap is called.
 */
package com.fenvelin.libs.maps.impl.mapbox.markers;

import com.fenvelin.libs.maps.markers.GCircle;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMapDrawable;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerFactory;
import com.fenvelin.libs.maps.markers.GPolygon;

/**
 * Creates the MapLibre-backed map objects. They are drawn once given a map.
 */
public class MapboxMarkerFactory implements GMarkerFactory {

    @Override
    public GMarker newMarker() {
        // The marker starts as FLOATING at 0, 0 with a bottom-center anchor and a z-index of 200.
        return new MapboxMarker();
    }

    @Override
    public GPolygon newPolygon() {
        return new MapboxPolygon();
    }

    @Override
    public GLine newLine() {
        return new MapboxLine();
    }

    @Override
    public GCircle newCircle() {
        return new MapboxCircle();
    }

    @Override
    public GMapDrawable newMapDrawable() {
        return new MapboxMapDrawable();
    }
}
