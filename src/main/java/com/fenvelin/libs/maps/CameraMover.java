/*
 * Declares camera moves to a position, to a position with a zoom, or to a box, plus tilt,
 * orientation and zoom controls. Each of these setters has a matching getter, so callers can read
 * the camera state back.
 */
package com.fenvelin.libs.maps;

/**
 * Camera moves shared by the map controllers. Zoom levels are map zoom levels, orientation and
 * tilt are in degrees.
 */
public interface CameraMover {

    void goTo(GLatLng latlng);

    void goTo(GLatLng latlng, double zoom);

    void goTo(BBOX bbox);

    /**
     * @param zoomToClosestLevel whether the fitted zoom is truncated to a whole level
     */
    void goTo(BBOX bbox, boolean zoomToClosestLevel, int extraZoomLevel);

    void setTilt(double tilt);

    double getTilt();

    void setOrientation(double orientation);

    double getOrientation();

    void zoomTo(double zoom);

    double getZoom();

    void setZoom(double zoom);

    void zoomIn();

    void zoomOut();

    void zoomStep(double deltaZoom);
}
