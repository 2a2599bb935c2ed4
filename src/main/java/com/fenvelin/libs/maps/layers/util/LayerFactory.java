/*
 * Builds one marker for a line decorator from its position, heading and value.
 */
package com.fenvelin.libs.maps.layers.util;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.markers.GMarker;

public interface LayerFactory {

	GMarker createMarker(GMap map, LineDecoratorFactory lineDecoratorFactory, Location location, float angle, float value);
}
