/*
 * Performs the same banded gradient lookup as the Android variant, but blends with java.awt.Color
 * in double precision. Binary search over ascending thresholds finds the value's band, and the
 * ratio within that band picks a point between the colors at its two ends. Values past the last
 * threshold take the last color.
 */
package com.fenvelin.slopator.image;

import java.awt.Color;
import java.util.Arrays;

public class GroupGradientColorFinder implements ColorFinder {

	private float mTangentArray[];
	private int mColorArray[];
 
	public GroupGradientColorFinder(float tangentArray[], int colorArray[]) {
		this.mTangentArray = tangentArray;
		this.mColorArray = colorArray;
	}

	@Override
	public int findColorForData(float data) {
		int up = Arrays.binarySearch(mTangentArray, data);
		if (up<0) {
			up = -up -1;
		}
		if (up>=mTangentArray.length) {
			return mColorArray[mColorArray.length -1];
		}
		double down;
		if (up==0) {
			down = 0;
		}
		else {
			down = mTangentArray[up-1];
		}
		double ratio = (data-down)/(mTangentArray[up]-down);
		return interpolate(mColorArray[up], mColorArray[up+1], ratio);
	}
	
	private static int interpolate(int color1, int color2, double ratio) { 
		// The true flag keeps each color's alpha byte instead of treating the color as opaque.
		Color c1 = new Color(color1, true);
		Color c2 = new Color(color2, true);
		double rinv = 1 - ratio;
		int red = (int) (c1.getRed()*rinv + c2.getRed()*ratio);
		int green = (int) (c1.getGreen()*rinv + c2.getGreen()*ratio);
		int blue = (int) (c1.getBlue()*rinv + c2.getBlue()*ratio);
		int alpha = (int) (c1.getAlpha()*rinv + c2.getAlpha()*ratio);
		Color c = new Color(red, green, blue, alpha);
		return c.getRGB();
	}

}
