/*
 * Maps GLatLng to an Android Point and back, and reports scale both ways: meters per pixel as a
 * float and pixels per meter as an int.
 */
package com.fenvelin.libs.maps;

import android.graphics.Point;

/**
 * Converts between geographic positions and screen pixels of a map.
 */
public interface GProjection {

    GLatLng fromScreenLocation(Point point);

    Point toScreenLocation(GLatLng latLng);

    float metersPerPixel();

    int pixelsPerMeter();
}
