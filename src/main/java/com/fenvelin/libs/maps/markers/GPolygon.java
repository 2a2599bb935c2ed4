/*
 * Declares the contract for a filled polygon. It has an outer GLatLngPath, holes, fill and stroke
 * styling, clickability and an attached marker. It also supports adding and removing other
 * polygons as components. setPath has one overload that replaces the outline only and one that
 * also takes a list of holes.
 */
package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;

import java.util.List;
import java.util.Vector;

public interface GPolygon extends GVectorObject {
    /**
     * Hole wraps a replaceable path; its coordinate getters read through to the current path, so
     * setPath changes what they return.
     */
    class Hole {
        private GLatLngPath mPath;

        public Hole(GLatLngPath path) {
            mPath = path;
        }

        public void setPath(GLatLngPath path) {
            mPath = path;
        }

        public GLatLngPath getPath() {
            return mPath;
        }

        /**
         * Requires a non-null path; a Hole built with null throws a NullPointerException here.
         */
        public GLatLng[] getCoordinatesArray() {
            return mPath.getArrayCoordinates();
        }

        @Deprecated
        public Vector<GLatLng> getCoordinates() {
            return mPath.getCoordinates();
        }
    }

    @Deprecated
    Vector<GLatLng> getCoordinates();

    GLatLng[] getCoordinatesArray();

    int getFillColor();

    int getStrokeColor();

    float getStrokeWidth();

    boolean isClickable();

    GMarker getMarker();

    void setMarker(GMarker mMarker);

    void setClickable(boolean clickable);

    void setFillColor(int fillColor);

    void setStrokeColor(int strokeColor);

    void setStrokeWidth(float strokeWidth);

    Hole[] getHoles();

    GLatLngPath getPath();

    void setPath(GLatLngPath path);

    void setPath(GLatLngPath path, List<Hole> holes);

    void addHole(Hole hole);

    void removeHole(Hole hole);

    void removeComponent(GPolygon polygon);

    void addComponent(GPolygon polygon);

}
