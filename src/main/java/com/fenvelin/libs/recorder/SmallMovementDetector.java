/*
 * Keeps a bounded buffer of recent fixes and an origin fix, and judges whether the buffered fixes
 * move steadily away from that origin. The recorder sets the origin, caches each new fix, asks
 * isSlowMovement, and on true saves the cache and calls flushLocations, which also clears the
 * origin.
 */
package com.fenvelin.libs.recorder;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.MathAngle;
import com.fenvelin.libs.tracking.GPSLocation;

import java.util.ArrayList;

public class SmallMovementDetector {

	private ArrayList<GPSLocation> mCachedLocations;
	private int mCapacity;
	private GPSLocation mOrigin;

	public SmallMovementDetector(int capacity) {
		mCachedLocations = new ArrayList<GPSLocation>(capacity);
		this.mCapacity = capacity;
	}

	public void setOrigin(GPSLocation location) {
		this.mOrigin = location;
	}
	
	public Location getOrigin() {
		return mOrigin;
	}

	public void cacheLocation(GPSLocation location) {
		// When full, the oldest entry is removed before adding: with capacity 5 and 5 cached, the
		// first is dropped so size stays at 5.
		if(mCachedLocations.size() > mCapacity - 1) {
			// More elements than expected, delete the first one
			mCachedLocations.remove(mCachedLocations.get(0));
		}
	  mCachedLocations.add(location);
	}

	/**
	 * Copies the cache into a Location list and returns MathAngle's direction angle, or NaN when
	 * no angle is given.
	 */
	public float getTendancy() {
		ArrayList<Location> cloc = new ArrayList<Location>();
		for(GPSLocation location : mCachedLocations) {
			cloc.add(location);
		}
		Double averageAngle = MathAngle.getDirectionAngle(cloc);
		if(averageAngle == null) return Float.NaN;
		return averageAngle.floatValue();
	}

	public void flushLocations() {
		this.mCachedLocations.clear();
		mOrigin = null;
	}

	// True when the distances from the origin keep growing and exceed 10 with more than 3 cached locations
	public boolean isSlowMovement() {
		// The origin is normally cached first, so distances start at 0. Example: 0, 4, 8, 12 never
		// shrink, end above 10 with 4 fixes, so true; 0, 6, 5, 12 returns false at 5; equal
		// distances are allowed.
		ArrayList<Double> distances = new ArrayList<Double>();
		for(Location location : mCachedLocations) {
			distances.add((double) GeoUtils.distanceBetween(mOrigin.getLatitude(), mOrigin.getLongitude(), location.getLatitude(), location.getLongitude()));
		}
		double previous = 0.0;
		for(double distance : distances) {
			if(distance < previous) {
				return false;
			}
			previous = distance;
		}
		return previous > 10 && mCachedLocations.size() > 3;
	}

	public ArrayList<GPSLocation> getCachedLocations() {
		return mCachedLocations;
	}
}
