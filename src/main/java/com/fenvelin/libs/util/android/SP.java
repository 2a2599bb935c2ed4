/*
 * Converts between scaled pixels and pixels with the app's global display metrics, whose scaled
 * density includes the user's font scale.
 */
package com.fenvelin.libs.util.android;

import android.util.TypedValue;

import com.fenvelin.libs.app.App;

public class SP {

	private static float SCALE;
	
	static {
		try {
			SCALE = App.getGlobalResources().getDisplayMetrics().density;			
		}
		catch(NullPointerException e) {
			SCALE = 1f;
		}
	}

	public static int toPixels(float dip) {   
		// The int cast truncates, so a result of 10.9 px becomes 10.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,dip, App.getGlobalResources().getDisplayMetrics());
	}
	public static int toPixels(double dip) {   
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,(float) dip, App.getGlobalResources().getDisplayMetrics());
	}
	
	public static double toSP(int pixels) {   
		// Inverse of toPixels without truncation: with scaledDensity 2.0, 30 px gives 15.0.
		return (pixels / App.getGlobalResources().getDisplayMetrics().scaledDensity);
	}
	
}
