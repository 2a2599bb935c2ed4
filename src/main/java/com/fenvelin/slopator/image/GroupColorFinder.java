/*
 * Picks one flat color per band: the binary-search insertion point over ascending thresholds
 * indexes the color array, so thresholds {10,20} map 15 to color 1 and 25 to color 2.
 */
package com.fenvelin.slopator.image;

import java.util.Arrays;

public class GroupColorFinder implements ColorFinder {

	private float mTangentArray[];
	private int mColorArray[];

	public GroupColorFinder(float tangentArray[], int colorArray[]) {
		this.mTangentArray = tangentArray;
		this.mColorArray = colorArray;
	}

	@Override
	public int findColorForData(float data) {
		int index = Arrays.binarySearch(mTangentArray, data);
		if (index < 0)
			index = -index - 1;
		return mColorArray[index];
	}

}
