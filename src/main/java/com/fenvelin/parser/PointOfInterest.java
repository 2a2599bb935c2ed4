/*
 * Extends GeoPointer with per-language name and description maps and a list of medias, all created
 * empty and filled through their getters.
 */
package com.fenvelin.parser;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A GPX waypoint (wpt) with its names and descriptions per language and its medias. A name or
 * description without a lang attribute is kept under "all".
 */
public class PointOfInterest extends GeoPointer {

	private static final long serialVersionUID = 1L;

	/**
	 * Language to text in insertion order; a second put under the same language replaces the
	 * first.
	 */
	private LinkedHashMap<String, String> name = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> desc = new LinkedHashMap<String, String>();
	private Vector<MediaPoint> medias = new Vector<MediaPoint>();

	public PointOfInterest(double lat, double lon) {
		super(lat, lon);
	}

	/**
	 * Latitude in degrees times one million.
	 */
	public int getLat() {
		// Returns the field GeoPointer keeps, with no conversion done here.
		return latitudeE6;
	}

	/**
	 * Longitude in degrees times one million.
	 */
	public int getLon() {
		return longitudeE6;
	}

	public LinkedHashMap<String, String> getName() {
		return name;
	}

	public LinkedHashMap<String, String> getDesc() {
		return desc;
	}

	public Vector<MediaPoint> getMedias() {
		return medias;
	}
}
