/*
 * Builds the layers to draw along a line.
 */
package com.belveria.maps.statical.layers.decorators;

import com.fenvelin.staticmap.layers.Layer;

import java.util.List;

public interface LineDecoratorFactory {
    List<Layer> buildDecorators();
}
