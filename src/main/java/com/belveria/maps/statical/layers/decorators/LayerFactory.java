/*
 * Callback that builds one decorator layer from its location, its angle and its distance along the
 * line.
 */
package com.belveria.maps.statical.layers.decorators;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;

public interface LayerFactory {

    Layer createMarker(StaticMap sm, LineDecoratorFactory decoratorFactory, Location location, float angle, float distance);
}
