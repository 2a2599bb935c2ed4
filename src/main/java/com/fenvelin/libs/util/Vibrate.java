package com.fenvelin.libs.util;

public class Vibrate {
	
public static final long IMMEDIATE = 0;
	
	/**
	 * A short pause that can be used in between a pattern of vibrations
	 */
	public static final long SHORT_GAP = 1000;
	
	/**
	 * A longer pause that can be used in the end of a pattern of vibrations
	 */
	public static final long LONG_GAP = 2000;
	
	/**
	 *  A very long pause that can be used in the end of a pattern of vibrations
	 */
	public static final long VERY_LONG_GAP = 5000;
	
	
	/**
	 * Helper method to set a vibration pattern.
	 */
	public static long [] fromPattern(long ... pattern) {
		// Returns a new array, so later changes to the caller's array do not affect the result.
		long [] res = new long[pattern.length];
		for (int i=0; i<pattern.length; i++)
			res[i] = pattern[i];
		return res;
	}
}
