/*
 * Declares the contract for a polyline map object. It covers its coordinate path, stroke and
 * outline colours and widths, dashing, clickability and an optional attached marker. Coordinates
 * are offered as an array, through the GLatLngPath itself, and as a deprecated Vector.
 */
package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;

import java.util.Vector;

public interface GLine extends GVectorObject {
    @Deprecated
    Vector<GLatLng> getCoordinates();

    GLatLng[] getCoordinatesArray();

    int getStrokeColor();

    int getOutlineColor();

    float getStrokeWidth();

    float getOutlineWidth();

    boolean isClickable();

    boolean isDashed();

    GMarker getMarker();

    void setMarker(GMarker mMarker);

    void setClickable(boolean clickable);

    void setStrokeColor(int strokeColor);

    void setOutlineColor(int outlineColor);

    void setStrokeWidth(float strokeWidth);

    void setOutlineWidth(float outlineWidth);

    void setDashed(boolean dashed);

    GLatLngPath getPath();

    void setPath(GLatLngPath path);
}
