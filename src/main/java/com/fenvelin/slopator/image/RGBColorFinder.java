/*
 * Encodes a value as a color: offset by 10000, multiplied by ten, then split into base-256 red,
 * green and blue digits.
 */
package com.fenvelin.slopator.image;

import java.awt.Color;

public class RGBColorFinder implements ColorFinder {

	public RGBColorFinder() {
	}

	@Override
	public int findColorForData(float data) {
		int i = (int)((data + 10000)/0.1);
		int red = i/65536;
		i = i % 65536;
		int green = i /256;
		int blue = i % 256;
		Color color = new Color(red, green, blue);
		return color.getRGB();
	}

	
}
