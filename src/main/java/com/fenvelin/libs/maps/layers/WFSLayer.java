/*
 * Clears the icon, title and description of each marker as it is created.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.markers.GMarker;

public class WFSLayer extends ObjectLayer {
    public void onMarkerCreate(GMarker marker) {

        marker.setIcon(null);
        marker.setTitle("");
        marker.setDescription("");
    }
}
