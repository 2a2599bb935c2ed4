/*
 * Common contract for map overlays: a native handle, the map it is attached to, and its z-index.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public interface BaseOverlay {

    Object getNative();

    void setMap(GMap map);
    GMap getMap();

    void setZIndex(int index);
    int getZIndex();

}
