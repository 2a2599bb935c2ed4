/*
 * Judges whether a LocationPath is usable under a mode fixed at construction. The one handled
 * mode, INTEGRITY_MODE_RECORDER, fails a path as soon as two consecutive points lie more than 200
 * apart by GeoUtils.distanceBetween.
 */
package com.fenvelin.libs.maps;

public class LocationPathIntegrityChecker {

	private int mIntegrityMode;
	
	//Integrity modes :
	public static final int INTEGRITY_MODE_RECORDER = 1;
	
	public static final int MAX_DISTANCE_THRESHOLD_FOR_RECORDER = 200;
	
	public LocationPathIntegrityChecker(int _integrity_mode) {
		mIntegrityMode = _integrity_mode;
	}
	
	public boolean isIntegrityPreserved(LocationPath _lp) {
		switch (mIntegrityMode) {
		case INTEGRITY_MODE_RECORDER:
			 return integrityCheckForRecorder(_lp);
			default:
				// Any other mode is accepted by the constructor and fails only here, on the first
				// check.
				throw new IllegalStateException("Integrity mode not managed");
		}
	}
	
	private boolean integrityCheckForRecorder(LocationPath _lp) {
		//Check sequential points. if gap between two points is more than threshold, track has no integrity
		for (int i = 1; i < _lp.getCountOfPoints(); i++) {
			// A path with zero or one point never enters this loop and passes.
			final Location loc_p = _lp.getLocationAtIndex(i-1);
			final Location loc_i = _lp.getLocationAtIndex(i);
			final double dist = GeoUtils.distanceBetween(loc_p.getLatitude(),loc_p.getLongitude(),loc_i.getLatitude(), loc_i.getLongitude());
			
			if ( dist > MAX_DISTANCE_THRESHOLD_FOR_RECORDER) {
				return false;
			}
		}
		
		return true;
	}
	
	
	
}
