/*
 * Declares one creation method for each map object kind: markers, polygons, lines, circles and
 * drawables.
 */
package com.fenvelin.libs.maps.markers;

public interface GMarkerFactory {
    GMarker newMarker();

    GPolygon newPolygon();

    GLine newLine();

    GCircle newCircle();

    GMapDrawable newMapDrawable();
}
