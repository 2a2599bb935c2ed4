/*
 * Holds the result of one GPX parse in a serializable object that the parser fills through setters
 * and through the live collections the getters return. The maps and vectors are created with the
 * object and have no setters, so callers add to them in place. getTrailPoints chooses between the
 * two point lists on every call, so its answer follows whatever the lists hold at that moment.
 */
package com.fenvelin.parser;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * What GPXHandlerImpl reads from a GPX file: the document's name and description (plain and per
 * language from the gpxinfos extension), the track summary, the route summary when the file has a
 * route, the trail points and the waypoints.
 */
public class GPXObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String descr;
	/**
	 * Language to text, kept in insertion order as LinkedHashMap keeps it; it starts empty and is
	 * filled through its getter.
	 */
	private LinkedHashMap<String, String> gpxInfoName = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> gpxInfoDescr = new LinkedHashMap<String, String>();
	/** Never null: a file without trk has an empty summary. */
	private GPXTrack track = new GPXTrack();
	/** Null when the file has no rte. */
	private GPXTrack route = null;
	/**
	 * Starts empty and is filled through getTrackPoints; Vector synchronizes each single call.
	 */
	private Vector<GeoPointer> trackPoints = new Vector<GeoPointer>();
	private Vector<GeoPointer> routePoints = new Vector<GeoPointer>();
	private Vector<PointOfInterest> points = new Vector<PointOfInterest>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public LinkedHashMap<String, String> getGpxInfoName() {
		return gpxInfoName;
	}

	public LinkedHashMap<String, String> getGpxInfoDescr() {
		return gpxInfoDescr;
	}

	public GPXTrack getTrack() {
		return track;
	}

	public GPXTrack getRoute() {
		return route;
	}

	public void setRoute(GPXTrack route) {
		this.route = route;
	}

	public Vector<GeoPointer> getTrackPoints() {
		return trackPoints;
	}

	public Vector<GeoPointer> getRoutePoints() {
		return routePoints;
	}

	/**
	 * The points of the trail: those of the track, or of the route when the file has no track
	 * point.
	 */
	public Vector<GeoPointer> getTrailPoints() {
		// Nothing is stored: when both lists hold points the track wins, and when both are empty
		// the empty route list is returned.
		if (trackPoints.isEmpty()) return routePoints;
		return trackPoints;
	}

	public Vector<PointOfInterest> getPoints() {
		return points;
	}
}
