package com.fenvelin.libs.maps.markers;

/**
 * FLOATING markers face the screen; FLAT markers lie in the map plane and rotate with the map.
 */
public enum GMarkerType {
    FLOATING,
    FLAT
}
