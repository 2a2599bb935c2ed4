/*
 * Native-side handle for a raster layer: attaching it to a map, removing it, clearing its tile
 * cache and setting its opacity.
 */
package com.fenvelin.libs.maps.layers;

import com.fenvelin.libs.maps.GMap;

public interface GRasterOverlay extends IdentifiableOverlay {

    void setMap(GMap map);

    GMap getMap();

    void remove();

    void clearTileCache();

    void setAlpha(float value);
    float getAlpha();

}
