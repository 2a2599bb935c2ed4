/*
 * Contract of every map layer: draw paints onto the canvas using the map's pixel conversions.
 */
package com.fenvelin.staticmap.layers;

import com.fenvelin.staticmap.StaticMap;

import org.mapsforge.core.graphics.Canvas;

/**
 * Something drawn onto a static map image.
 */
public interface Layer {

    void draw(Canvas canvas, StaticMap map);
}
