/*
 * Defines a callback that supplies the info window view for a marker.
 */
package com.fenvelin.libs.maps.components;

import android.view.View;

import com.fenvelin.libs.maps.markers.GMarker;

public interface GInfoWindowAdapter {
    public View getInfoWindowContents(GMarker marker);
}
