/*
 * A raster layer whose subclasses must provide clearCache to drop their cached tiles.
 */
package com.belveria.maps.dynamical.layers;

import com.fenvelin.libs.maps.layers.RasterLayer;

public abstract class DtmLayer extends RasterLayer {

    public abstract void clearCache();
}
