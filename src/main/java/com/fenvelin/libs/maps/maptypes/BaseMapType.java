/*
 * Holds the zoom range (5 to 18 by default) and the names shared by every map type; the reported
 * maximum zoom adds half a level.
 */
package com.fenvelin.libs.maps.maptypes;

public abstract class BaseMapType {

	protected int minzoom = 5;
	protected int maxzoom = 18;
	protected String mName;

	public String friendlyName = "Default Map";

	public double getMinZoomLevel() {
		return this.minzoom;
	}

	public double getMaxZoomLevel() {
		return this.maxzoom + 0.5;
	}

	public String name() {
		return mName;
	}

	public void clearMemoryCache() {}

}
