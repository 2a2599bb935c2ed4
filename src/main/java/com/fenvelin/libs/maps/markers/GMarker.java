/*
 * Declares the contract for a point marker: position, bitmap icon, anchor, rotation, alpha, and
 * title and description text. It also covers a marker type and flags for clickability, auto-pan
 * and whether a callout is enabled, plus explicit showCallout and hideCallout operations. The
 * anchor can be set either from raw x/y values or from a GAnchor.
 */
package com.fenvelin.libs.maps.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.GLatLng;

public interface GMarker extends GVectorObject {
    GLatLng getPosition();

    Bitmap getIcon();

    String getTitle();

    String getDescription();

    GAnchor getAnchor();

    float getRotation();

    float getAlpha();

    boolean isClickable();

    boolean isAutoPan();

    boolean isCalloutEnabled();

    GMarkerType getMarkerType();

    void setPosition(GLatLng position);

    void setIcon(Bitmap bitmap);

    void setTitle(String title);

    void setDescription(String description);

    void setAnchor(double anchorX, double anchorY);

    void setAnchor(GAnchor anchor);

    void setRotation(float angle);

    void setAlpha(float alpha);

    void setClickable(boolean clickable);

    void setAutoPan(boolean panBool);

    void setCalloutEnabled(boolean calloutEnabled);

    void setMarkerType(GMarkerType type);

    void hideCallout();

    void showCallout();
}
