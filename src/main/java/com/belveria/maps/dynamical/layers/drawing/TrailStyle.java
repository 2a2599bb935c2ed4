/*
 * Holds the colors and width for drawing a trail line and its pin, with factories for planned
 * trails, GPS tracks, recordings and a greyed variant. The trail and record factories read user
 * preferences, with resource colors as defaults; alpha derives a translucent copy of any style.
 */
package com.belveria.maps.dynamical.layers.drawing;

import android.graphics.Color;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.ui.R;

public class TrailStyle {
	/**
	 * Defaults used when a style is built directly; every factory and alpha overwrite all four
	 * fields.
	 */
	public int trailCenterColor = Color.BLUE;
	public int trailOutlineColor = Color.WHITE;
	public float trailWidth = 4;
	public int pinColor = Color.BLUE;
	
	public static TrailStyle fromTrailPreferences() {
		TrailStyle style = new TrailStyle();
		
		style.trailCenterColor = App.getPreferences().getInt("app.display.map.trailColor", App.getGlobalResources().getColor(R.color.colorAccent));
		int outlineColor = App.getPreferences().getInt("app.display.map.trailOutlineColor", App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorSmoothYellow));
		// The outline keeps the preference's RGB but gets a fixed alpha of 255 * 72 / 100 = 183 in
		// integer math, about 72% opaque.
		style.trailOutlineColor = Color.argb(255 * 72 / 100, Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor));
		// Width is stored as a string preference; a non-numeric value makes parseInt throw
		// NumberFormatException.
		style.trailWidth = Integer.parseInt(App.getPreferences().getString("app.display.map.trailWidth", "4"));
		// The pin reads the same key as the line center, so both share one color.
		style.pinColor = App.getPreferences().getInt("app.display.map.trailColor", App.getGlobalResources().getColor(R.color.colorAccent));
		return style;
	}
	
	public static TrailStyle fromGPSPreferences() {
		TrailStyle style = new TrailStyle();
		
		// The GPS style is fixed except for the pin, which follows the trail color preference with
		// blue as the fallback.
		style.trailCenterColor = Color.BLUE;
		style.trailOutlineColor = Color.argb(255 * 72 / 100, 226, 255, 6);
		style.trailWidth = 4;
		style.pinColor = App.getPreferences().getInt("app.display.map.trailColor", Color.BLUE);
		return style;
	}
	
	public static TrailStyle fromRecordPreferences() {
		TrailStyle style = new TrailStyle();

		style.trailCenterColor = App.getPreferences().getInt("app.display.map.recordColor", App.getGlobalResources().getColor(R.color.colorPrimary));
		int outlineColor = App.getPreferences().getInt("app.display.map.recordOutlineColor", App.getGlobalResources().getColor(R.color.colorPrimary));
		style.trailOutlineColor = Color.argb(255 * 72 / 100, Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor));
		style.trailWidth = Integer.parseInt(App.getPreferences().getString("app.display.map.recordWidth", "4"));
		style.pinColor = App.getPreferences().getInt("app.display.map.recordColor", App.getGlobalResources().getColor(R.color.colorPrimary));
		return style;
	}

	public static TrailStyle greyed() {
		TrailStyle style = new TrailStyle();

		style.trailCenterColor = Color.GRAY;
		// A transparent outline leaves only the wider grey center visible.
		style.trailOutlineColor = Color.TRANSPARENT;
		style.trailWidth = 6;
		style.pinColor = Color.GRAY;

		return style;
	}

	/**
	 * Returns a new style and leaves this one unchanged. The given alpha replaces each color's
	 * existing alpha; for example, 0.5 gives 127 after truncation, overriding the outline's 183.
	 * The width is copied as is.
	 */
	public TrailStyle alpha(float alpha) {
		TrailStyle style = new TrailStyle();

		int alphaValue = (int) (255 * alpha);

		style.trailCenterColor = Color.argb(alphaValue, Color.red(trailCenterColor), Color.green(trailCenterColor), Color.blue(trailCenterColor));
		style.trailOutlineColor = Color.argb(alphaValue, Color.red(trailOutlineColor), Color.green(trailOutlineColor), Color.blue(trailOutlineColor));
		style.trailWidth = trailWidth;

		style.pinColor = Color.argb(alphaValue, Color.red(pinColor), Color.green(pinColor), Color.blue(pinColor));

		return style;
	}
}
