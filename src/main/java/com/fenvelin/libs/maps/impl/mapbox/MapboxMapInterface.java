/*
 * Gives access to the local MapboxHTTPD server owned by a map host.
 */
package com.fenvelin.libs.maps.impl.mapbox;

import com.fenvelin.libs.maps.impl.mapbox.util.MapboxHTTPD;

public interface MapboxMapInterface {
    public MapboxHTTPD getHTTPD();
}
