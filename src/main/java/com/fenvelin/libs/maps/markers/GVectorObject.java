package com.fenvelin.libs.maps.markers;

import com.fenvelin.libs.maps.GMap;

/**
 * An object drawn on a map (marker, line, polygon, circle...). It is shown once given a map and
 * carries free attributes and the layer (or object) that owns it.
 */
public interface GVectorObject {

    /**
     * Identifier of the native object, empty or null while the object is not on a map.
     */
    String getUniqueID();

    Object getNative();

    /**
     * Same as setMap(null).
     */
    void remove();

    void setMap(GMap map);

    GMap getMap();

    void setVisible(boolean visible);

    boolean isVisible();

    void setZIndex(int zIndex);

    int getZIndex();

    void setAttribute(String key, Object attr);

    Object getAttribute(String key);

    Object getParent();

    void setParent(Object parent);
}
