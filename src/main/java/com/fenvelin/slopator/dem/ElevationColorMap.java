/*
 * Two parallel constant tables that make up the elevation layer's gradient.
 */
package com.fenvelin.slopator.dem;

/**
 * Colors of the elevation layer: a gradient over elevation thresholds in meters, as read by the
 * gradient color finders (thresholds ascending, one more color than thresholds, the last color
 * above the last threshold).
 */
public class ElevationColorMap {

	/**
	 * Holds elevation thresholds in meters, despite its name. Its eight thresholds pair with nine
	 * colors; for example, 1200 m lies between the 1000 m and 1500 m entries.
	 */
	public static final float[] TANGENT_ARRAY = { 200, 500, 1000, 1500, 2000, 2500, 3000, 4000 };

	/**
	 * Half-transparent, from the green of the lowlands to the white of the high summits.
	 */
	public static final int[] COLOR_ARRAY = {
			0x8000612E, // 0 m
			0x80339933, // 200 m
			0x8099CC33, // 500 m
			0x80FFE066, // 1000 m
			0x80E6A040, // 1500 m
			0x80B36B2E, // 2000 m
			0x808C5A4A, // 2500 m
			0x80B3A6A0, // 3000 m
			0x80FFFFFF, // 4000 m and above
	};
}
