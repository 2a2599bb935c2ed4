/*
 * Supplies per-tile sample arrays, or byte buffers shaped by a ColorFinder, for a tile address and
 * zoom.
 */
package com.fenvelin.slopator.dem.google;

import com.fenvelin.slopator.image.ColorFinder;

import java.nio.ByteBuffer;

public interface TileSampler {
	public float[][] getSamples(int tileX, int tileY, int zoom);
	public ByteBuffer getSampleBytes(int tileX, int tileY, int zoom, ColorFinder colorFinder);
}
