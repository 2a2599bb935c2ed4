package com.fenvelin.libs.simulator;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.tracking.GPSLocation;

import java.io.File;

public class GPXNoiseEmulator extends GPXEmulator{

	public static final int UNKNOWN_VALUE = -1;
	private static final int MINIMUM_ACCURACY_IN_METERS = 84;

	private float mNoise;
	private float mPerformance;

	/**
	 * Constructor
	 * @param file
	 * @param speed
	 * @param performance supposed speed
	 * @param noise max noise added to the point
	 */
	public GPXNoiseEmulator(File file, float speed, float performance, float noise){
		super(file, speed);
		mNoise = noise;
		mPerformance = performance;
	}

	public void setVariance(float noise){
		mNoise = noise;
	}
	
	public void setPerformance(float perf){
		mPerformance = perf;
	}
	
	@Override
	protected GPSLocation locationFromCurrentLine(){
		GPSLocation location = super.locationFromCurrentLine();
		
		if (location != null){
			// The amount is mNoise, set by the constructor or setVariance.
			location = makeNoise(location, mNoise);
		}

		return location;
	}
	
	/**
	 * Shifts both coordinates by a random fraction of noiseAmount in place and returns the same
	 * object. The sign is shared, so the point always moves toward north-east or toward
	 * south-west.
	 */
	protected GPSLocation makeNoise(GPSLocation location, double noiseAmount){
		System.out.println(" ->" + location);
		// same direction for both axes, separate random amounts
		int sign = Math.random() > 0.5001 ? -1 : 1;
		location.setLatitude(location.getLatitude() + Math.random() * noiseAmount * sign);
		// The longitude offset is divided by the cosine of the already shifted latitude, converted
		// to radians, so the step widens with latitude to keep a similar ground distance.
		location.setLongitude(location.getLongitude() + Math.random() * noiseAmount * sign * 1 / Math.cos(Math.toRadians(location.getLatitude())));
		System.out.println("-->" + location);
		return location;
	}
	
	@Override
	protected long generateTimeForCoordIfNeeded(Location coord){
	    // Only coordinates without a timestamp get one; a time already read from the file is
	    // returned untouched.
	    if (coord.getTime() == 0){
	    	float variance = randomizeSpeedRatio(mPerformance);
	    	System.out.println("Speed ratio " + variance);
	        // Each generated point moves the clock by ratio × 4000 ms, so a performance of 1.5
	        // spaces points 6000 ms apart.
	        mCurrentTimeOffset += variance * 4000.0f;
	        coord.setTime(mStartTime + mCurrentTimeOffset);
	    }
	    return coord.getTime();
	}	

	/**
	 * Returns the ratio unchanged, because the disturbance is always zero.
	 */
	private float randomizeSpeedRatio(float originalRatio){
		double disturbance = 0;
		return (float) (originalRatio + disturbance);
	}
	
}
