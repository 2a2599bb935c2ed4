/*
 * Turns integer cell coordinates into one map key with a single shift and add.
 */
package com.fenvelin.slopator.dem;

/**
 * Packs a one-degree cell into one int key: latitude above the 9 bits of the longitude, which hold
 * 0..360 once shifted by 180. Example: 50, 4 gives (140 << 9) + 184 = 71864.
 */
public class LatLonKeyHandler {

	private static final int LONGITUDE_BITS = 9;

	public static int getKey(int iLat, int iLon) {
		// Adding 180 keeps the longitude part in 0..360, below 512, so keys for different
		// latitudes never overlap.
		return ((iLat + 90) << LONGITUDE_BITS) + (iLon + 180);
	}
}
