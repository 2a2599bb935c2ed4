/*
 * Maps a value to an ARGB color by finding its band among ascending thresholds with a binary
 * search, then blending the two colors at that band's ends channel by channel using Android's
 * Color helpers; values beyond the last threshold get the last color.
 */
package com.fenvelin.slopator.image;

import android.graphics.Color;

import java.util.Arrays;

public class AndroidGroupGradientColorFinder implements ColorFinder {

	private float mTangentArray[];
	private int mColorArray[];
 
	public AndroidGroupGradientColorFinder(float tangentArray[], int colorArray[]) {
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
		// With thresholds {10,20} and value 15, up is 1, down is 10 and the ratio is 0.5; below
		// the first threshold the band starts at 0.
		float ratio = (float) ((data-down)/(mTangentArray[up]-down));
		// Reads index up+1, so the color array needs one more entry than the threshold array.
		return interpolate(mColorArray[up], mColorArray[up+1], ratio);
	}
	
	public static int interpolate(int color1, int color2, float fraction) {
		final float minusFraction = 1.0f - fraction;
        int a = (int) (Color.alpha(color1) * minusFraction + Color.alpha(color2)
                * fraction);
        int r = (int) (Color.red(color1) * minusFraction + Color.red(color2) * fraction);
        int g = (int) (Color.green(color1) * minusFraction + Color.green(color2) * fraction);
        int b = (int) (Color.blue(color1) * minusFraction + Color.blue(color2) * fraction);
        return Color.argb(a, r, g, b);
    }
	

}
