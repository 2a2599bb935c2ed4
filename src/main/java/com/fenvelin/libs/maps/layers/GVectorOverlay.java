/*
 * Native-side handle for a vector or object layer: attaching it to a map, removing it and setting
 * its opacity.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public interface GVectorOverlay extends IdentifiableOverlay {

    void setMap(GMap map);

    GMap getMap();

    void remove();

    void setAlpha(float value);
    float getAlpha();

}
