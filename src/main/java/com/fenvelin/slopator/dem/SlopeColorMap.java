/*
 * Holds slope thresholds as float tangents of 20, 30, 35, 40 and 45 degrees, next to six packed
 * colours whose first entry is fully transparent.
 */
package com.fenvelin.slopator.dem;

public class SlopeColorMap {

	private static float tan(double d) {
		return (float) StrictMath.tan(StrictMath.toRadians(d));
	}

	private static final float TAN_20_DEG = tan(20);
	private static final float TAN_30_DEG = tan(30);
	private static final float TAN_35_DEG = tan(35);
	private static final float TAN_40_DEG = tan(40);
	private static final float TAN_45_DEG = tan(45);

	public static final float[] TANGENT_ARRAY = { TAN_20_DEG, TAN_30_DEG, TAN_35_DEG, TAN_40_DEG, TAN_45_DEG };

	private static final int GREEN = argb(152, 221, 0, 255);
	private static final int YELLOW = argb(255, 255, 102, 255);
	private static final int ORANGE = argb(255, 140, 0, 255);
	private static final int RED = argb(255, 0, 0, 255);
	private static final int VIOLET = argb(238, 130, 238, 255);
	private static final int GLASS = argb(0, 0, 0, 0);
	public static final int[] COLOR_ARRAY = { GLASS, GREEN, YELLOW, ORANGE, RED, VIOLET };
	
	
	/**
	 * Packs into 0xAARRGGBB despite the r, g, b, a argument order; YELLOW, argb(255, 255, 102,
	 * 255), becomes 0xFFFFFF66, a negative int because alpha fills the sign bit.
	 */
	private static int argb(int r, int g, int b, int a) {
		return (r << 16) | (a << 24) | (g << 8) | (b);
	}

	@SuppressWarnings("unused")
	private static int rgba(int r, int g, int b, int a) {
		return (r << 24) | (g << 16) | (b << 8) | (a);
	}
}
