package com.fenvelin.slopator.image;

/**
 * Maps one data value to a packed ARGB int.
 */
public interface ColorFinder {

	/**
	 * Returns the ARGB color for the data value
	 */
	public int findColorForData(float data);
}
