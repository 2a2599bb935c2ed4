/*
 * Holds one point as latitude and longitude in millionths of a degree, stored as ints, plus a
 * float elevation and a time string; the double constructors scale by MULTIPLIER and the double
 * getters scale back by DIVIDER.
 */
package com.fenvelin.parser;

import java.io.Serializable;

public class GeoPointer implements Serializable{

	/**
	 * Example: 4.5 degrees becomes 4500000. The int cast truncates toward zero, so digits past the
	 * sixth decimal are dropped.
	 */
	private static final double MULTIPLIER = 1000000.0d;
	private static final double DIVIDER = (1.0d / 1000000.0d);
	
	private static final long serialVersionUID = -6689455374405295972L;

	int latitudeE6;
	int longitudeE6;
	/**
	 * Default elevation when none is given; the two-double constructor leaves this value in place.
	 */
	float elevation = -9999.0f;
	String time = "";
	
	public GeoPointer(int lat, int lon) {
		super();
		this.latitudeE6 = lat;
		this.longitudeE6 = lon;
		this.elevation = -9999.0f;
	}
	
	public GeoPointer(double lat, double lon){
		super();
		latitudeE6 = (int) (lat * MULTIPLIER);
		longitudeE6 = (int) (lon * MULTIPLIER);
	}
	
	public GeoPointer(double lat, double lon, double elevation){
		super();
		latitudeE6 = (int) (lat * MULTIPLIER);
		longitudeE6 = (int) (lon * MULTIPLIER);
		this.elevation = (float) elevation;
	}
	
	public GeoPointer(int lat, int lon, int elev) {
		super();
		this.latitudeE6 = lat;
		this.longitudeE6 = lon;
		this.elevation = elev;
	}

	/**
	 * @return the elevation
	 */
	public float getElevation() {
		return elevation;
	}

	/**
	 * @param elevation the elevation to set
	 */
	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Appends the elevation to Object's class@hash text; coordinates and time are not
		// included.
		return super.toString()+ elevation;
	}

	/**
	 * @return the time (String)
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}


	/**
	 * @return the lat * MULTIPLIER (normalized)
	 */
	public int getLatitudeE6() {
		return latitudeE6;
	}
	
	/**
	 * Longitude * MULTIPLIER (normalized)
	 */
	public int getLongitudeE6() {
		return longitudeE6;
	}
	
	public double getLatitude(){
		return latitudeE6 * DIVIDER;
	}
	
	public double getLongitude(){
		return longitudeE6 * DIVIDER;
	}

}
