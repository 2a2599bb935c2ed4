/*
 * Builds every decorator marker for one line in a single call.
 */
package com.fenvelin.libs.maps.layers.util;

import com.fenvelin.libs.maps.markers.GMarker;

import java.util.List;

public interface LineDecoratorFactory {

	List<GMarker> buildDecorators();
}
