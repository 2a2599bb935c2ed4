/*
 * Turns successive GPS fixes into named measures (duration, registered distance, speeds, height
 * extremes, slope, uphill speed, 3D distance, uphill/downhill totals) and writes them through a
 * TrackWriter. registerUpdate decides on each call whether to reset, save at once, or do nothing
 * until 4000 ms of provider runtime have passed; in that last case it feeds the fix to a
 * SmallMovementDetector, whose cached fixes are saved only once it reports steady outward
 * movement. saveLocation derives each per-point measure from the previously saved fix and the HGT
 * elevation kept with it. Whole-track 3D length and height totals can be recomputed on background
 * threads, coordinated through mDistance3DLock and the synchronized update methods.
 */
package com.fenvelin.libs.recorder;

import com.fenvelin.libs.maps.AbstractHgtReader;
import com.fenvelin.libs.maps.DenivCalculator;
import com.fenvelin.libs.maps.DenivInfo;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Date;

public class LocationRecorderOld extends LocationRecorder implements DenivInfoImpl {

	/**
	 * Last provider coordinates handled, so a fix with the same latitude and longitude is not
	 * cached again; the -1 start makes the first real fix count unless it lies exactly at (-1,
	 * -1).
	 */
	private double mLastRecorderLongitude = -1;
	private double mLastRecorderLatitude = -1;

	/**
	 * Fix last passed to saveLocation; null means the next saved point adds no segment distance,
	 * slope or 3D increment.
	 */
	private GPSLocation mLastLocationSaved = null;
	/**
	 * HGT elevation of mLastLocationSaved as returned by the reader, without fallback; NaN or
	 * Double.MIN_VALUE makes it unusable for slope and 3D distance.
	 */
	private double mLastElevation;
	/**
	 * True while a background whole-track 3D length computation runs; new increments then go into
	 * mDistance3DTemporaryValue instead of starting another thread.
	 */
	private boolean mRealLengthComputing = false;
	// SMD: Small Movement Detector
	private final SmallMovementDetector mSMD = new SmallMovementDetector(5);

	/**
	 * Fixes whose horizontal accuracy is at or above this value do not update the maximum and
	 * minimum height measures.
	 */
	public static float MAX_INACCURACY_ELEVATION_VALUE = 30;

	/**
	 * Provider runtime in ms of the last accepted update; -1 until the first one, so updateTime
	 * adds no duration on that call.
	 */
	private long mLastLocationTimeGet = -1;
	private AbstractHgtReader mHgtReader;

	public LocationRecorderOld(GPSLocationProvider provider, TrackWriter writer, AbstractHgtReader hgtReader) {
		super(provider, writer);
		mHgtReader = hgtReader;
	}

	/**
	 * Performs a new registration with the previous location recorded. Must be called along the location changes
	 * @param currentLocation
	 * @param saveOptions
	 */
	@Override
	public void registerUpdate(GPSLocation currentLocation, int saveOptions) {
		// Bit 1 of saveOptions, or a writer with no registered distance yet, restarts recording:
		// measures are reset to typed zeros and the previous saved point is dropped so no distance
		// is added from a stale fix.
		if(hasFlag(saveOptions, 1) || getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED) == null) {
			initMeasures();
			mLastLocationSaved = null;
			saveLocation(currentLocation, saveOptions);
			return;
		}

		// Bit 16 bypasses both the 4000 ms throttle and the movement detector: the fix is saved at
		// once and duration advanced.
		if(hasFlag(saveOptions, 16)) {
			saveLocation(currentLocation, saveOptions);
			updateTime(saveOptions);
			mLastLocationTimeGet = getProvider().getRuntime();
			return;
		}

		GPSLocationProvider provider = getProvider();

		boolean saveTimeForced = hasFlag(saveOptions, 256);
		// Unless bit 256 forces it, work happens at most once per 4000 ms of provider runtime;
		// last accepted at 10000, a call at 13500 does nothing, one at 14000 proceeds.
		if(saveTimeForced || mLastLocationTimeGet + 4000 <= provider.getRuntime()) {
			updateTime(saveOptions);
			mLastLocationTimeGet = provider.getRuntime();

			// Duration has already advanced above, so fixes rejected here (invalid, null, or
			// provider accuracy 70 or more) still count toward elapsed time; change is detected
			// from the provider's coordinates, not from currentLocation.
			if(provider.isLocationValid() && currentLocation != null 
					&& provider.getAccuracy() < 70)
			{
				double currentLongitude = provider.getLongitude();
				double currentLatitude = provider.getLatitude();
				if(currentLongitude != mLastRecorderLongitude || currentLatitude != mLastRecorderLatitude) {
					mLastRecorderLongitude = currentLongitude;
					mLastRecorderLatitude = currentLatitude;

					if(mSMD.getOrigin() == null) {
						// If no previous origin, this is our new firstLocation. We also put it in cache
						mSMD.setOrigin(currentLocation);
						mSMD.cacheLocation(currentLocation);
					}
					else {
						// We cache the new location (and if too much, delete the first one)
						mSMD.cacheLocation(currentLocation);
					}
					// Fixes only reach the writer when the detector sees steady outward movement;
					// flushing also clears its origin, so the next distinct fix starts a new run.
					// Until then at most 5 fixes wait and the oldest is dropped unsaved.
					if(mSMD.isSlowMovement()) {
						// We purge the cache by saving each of them
						for(GPSLocation otherLocation : mSMD.getCachedLocations()) {
							saveLocation(otherLocation, saveOptions);
						}
						mSMD.flushLocations();
					}
				}
			}
		}
	}

	@Override
	protected void saveLocation(GPSLocation location, int saveOptions) {
		// A null fix is ignored and leaves all measures and the previous-point state untouched.
		if(location == null) {
			return;
		}
		long runtime = getProvider().getRuntime();
		// Bit 4096 keeps the segment length out of the registered distance while all other
		// measures are still written.
		if(mLastLocationSaved != null && !hasFlag(saveOptions, 4096)) {
			// Add the distance between the two last locations
			double distanceFromLast = GeoUtils.distanceBetween(mLastLocationSaved.getLatitude(), mLastLocationSaved.getLongitude(),
					location.getLatitude(), location.getLongitude());
			addToMeasure(runtime, MEASURE_DISTANCE_REGISTERED, distanceFromLast);
		}

		// Totals are read back after the addition above, so the average includes this segment; the
		// casts rely on initMeasures storing a Double distance and a Long duration.
		double totalDistanceRegistered = (Double)getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED).getValue();
		long duration = (Long)getTrackWriter().getLastMeasure(MEASURE_DURATION).getValue();
		saveMeasure(runtime, MEASURE_SPEED_INSTANT, location.getSpeed(), saveOptions);
		// duration / 1000 is integer division, so 1500 ms counts as 1 s; under one second the
		// average is 0.
		saveMeasure(runtime, MEASURE_SPEED_AVERAGE, (duration / 1000 > 0) ? totalDistanceRegistered / (duration / 1000) : 0.0, saveOptions);
		// Maximum speed is rewritten only when exceeded; if no maximum exists yet the current
		// speed seeds it.
		Measure maxSpeedMeasure = getTrackWriter().getLastMeasure(MEASURE_SPEED_MAX);
		if(maxSpeedMeasure == null) {
			saveMeasure(runtime, MEASURE_SPEED_MAX, location.getSpeed(), saveOptions);
		}
		else {
			double maxSpeed = (Double)maxSpeedMeasure.getValue();
			if(maxSpeed < location.getSpeed()) {
				saveMeasure(runtime, MEASURE_SPEED_MAX, location.getSpeed(), saveOptions);
			}
		}
		// HGT elevation falls back to the device elevation when the reader returns NaN or
		// Double.MIN_VALUE, so height extremes always get a value.
		double elevation = location.getElevation();
		double hgtElevation = mHgtReader.getElevationFromHgt(location.getLatitude(), location.getLongitude());
		if(Double.isNaN(hgtElevation) || hgtElevation == Double.MIN_VALUE) {
			hgtElevation = elevation;
		}
		// Only accurate fixes touch the extremes; if either extreme is missing, both are seeded
		// with the same value.
		if(location.getAccuracyH() < MAX_INACCURACY_ELEVATION_VALUE) {
			Measure maxHeightMeasure = getTrackWriter().getLastMeasure(MEASURE_HEIGHT_MAX);
			Measure minHeightMeasure = getTrackWriter().getLastMeasure(MEASURE_HEIGHT_MIN);
			if(maxHeightMeasure == null || minHeightMeasure == null) {
				saveMeasure(runtime, MEASURE_HEIGHT_MAX, hgtElevation);
				saveMeasure(runtime, MEASURE_HEIGHT_MIN, hgtElevation);
			}
			else {
				double maxHeight = (Double)maxHeightMeasure.getValue();
				double minHeight = (Double)minHeightMeasure.getValue();

				if(maxHeight < hgtElevation) {
					saveMeasure(runtime, MEASURE_HEIGHT_MAX, hgtElevation);
				}
				if(minHeight > hgtElevation) {
					saveMeasure(runtime, MEASURE_HEIGHT_MIN, hgtElevation);
				}
			}
		}

		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		saveMeasure(runtime, MEASURE_POSITION_LATITUDE, latitude);
		saveMeasure(runtime, MEASURE_POSITION_LONGITUDE, longitude);
		// Altitude stores the device elevation, while slope, uphill speed and 3D distance use HGT
		// values.
		saveMeasure(runtime, MEASURE_POSITION_ALTITUDE, elevation);
		saveMeasure(runtime, MEASURE_POSITION_ORIENTATION, location.getBearing());
		saveMeasure(runtime, MEASURE_POSITION_ACCURACYH, location.getAccuracyH());
		saveMeasure(runtime, MEASURE_POSITION_ACCURACYV, location.getAccuracyV());
		// Read again without fallback: slope and 3D distance need two real HGT values, and this
		// raw value becomes mLastElevation for the next point.
		double hgtEleElevation = mHgtReader.getElevationFromHgt(latitude, longitude);
		if(mLastLocationSaved != null) {
			if(!Double.isNaN(hgtEleElevation) && Double.MIN_VALUE != hgtEleElevation) {
				if(!Double.isNaN(mLastElevation) && Double.MIN_VALUE != mLastElevation) {
					// On peut calculer une pente
					double hgtElevationDiff = hgtEleElevation - mLastElevation;
					// Slope is rise over horizontal distance: 12 m up over 200 m gives 0.06; a
					// zero distance yields 0.
					double distance = GeoUtils.distanceBetweenAccurate(
							mLastLocationSaved.getLatitude(),
							mLastLocationSaved.getLongitude(),
							latitude, longitude);
					double slope = 0;
					if(distance > 0) {
						slope = hgtElevationDiff / distance;
					}
					saveMeasure(runtime, MEASURE_HEIGHT_SLOPE, slope);
					// Fix times are in ms, TIME_MPY turns them into seconds: 12 m over 6000 ms
					// gives 12 / 6.0 = 2 m/s.
					long computedTimeElapsed = location.getTime() - mLastLocationSaved.getTime();
					double computedInstantHeightSpeed = hgtElevationDiff / (computedTimeElapsed * TIME_MPY);
					saveMeasure(runtime, MEASURE_SPEED_UPHILL, computedInstantHeightSpeed);
				}
			}

			// Actualisation de la distance réelle en 3D
			Measure distance3DMeasure = getTrackWriter().getLastMeasure(MEASURE_DISTANCE_3D);
			// When either HGT value is missing, NaN is written as the 3D distance; the next
			// segment with two valid values sees that NaN and triggers a whole-track
			// recomputation.
			if(!Double.isNaN(hgtEleElevation) && Double.MIN_VALUE != hgtEleElevation) {
				if(!Double.isNaN(mLastElevation) && Double.MIN_VALUE != mLastElevation) {
					double elevationDiff = hgtEleElevation - mLastElevation;
					double horizontalDistance = GeoUtils.distanceBetweenAccurate(
							mLastLocationSaved.getLatitude(),
							mLastLocationSaved.getLongitude(),
							latitude, longitude);
					// Pythagoras on horizontal and vertical parts: 30 m across and 40 m up give 50
					// m.
					double distance3d = StrictMath.sqrt((horizontalDistance * horizontalDistance) + (elevationDiff * elevationDiff));
					// A stored NaN total cannot be added to, so the full length is recomputed on
					// another thread; increments arriving meanwhile are held in
					// mDistance3DTemporaryValue and added to that result.
					if(distance3DMeasure != null && Double.isNaN((Double)(distance3DMeasure.getValue()))) {
						synchronized(mDistance3DLock) {
							if(mRealLengthComputing) {
								mDistance3DTemporaryValue+=distance3d;
							}
							else {
								updateDistance3dAsync(runtime);
							}
						}
					}
					else {
						// Else, we simply add this value to the total.
						addToMeasure(runtime, MEASURE_DISTANCE_3D, distance3d);
					}
				}
				else {
					// There is no previous elevation value
					saveMeasure(runtime, MEASURE_DISTANCE_3D, Double.NaN);
				}
			}
			else {
				// Cannot save real 3D distance
				saveMeasure(runtime, MEASURE_DISTANCE_3D, Double.NaN);
			}
		}

		// Updated only after every calculation above has compared against the previous point; the
		// writer then receives the fix with the same flags.
		this.mLastLocationSaved = location;
		mLastElevation = hgtEleElevation;
		super.saveLocation(location, saveOptions);
	}

	/**
	 * Writes with flags 0; used for every derived measure except instant, average and maximum
	 * speed, which pass the caller's flags.
	 */
	protected void saveMeasure(long time, String measureName, Object value) {
		saveMeasure(time, measureName, value, 0);
	}

	@Override
	protected void saveMeasure(long time, String measureName, Object value, int saveOptions) {
		getTrackWriter().saveMeasure(time, measureName, value, saveOptions);
	}

	/**
	 * Each addToMeasure overload reads the last value of the key, adds to it and writes the total
	 * with flags 0, seeding with the increment when none exists; the cast must match the stored
	 * type or a ClassCastException is thrown.
	 */
	protected void addToMeasure(long time, String measureName, int added) {
		Measure m = getTrackWriter().getLastMeasure(measureName);
		if(m == null) {
			saveMeasure(time, measureName, added, 0);
		}
		else {
			saveMeasure(time, measureName, (Integer)m.getValue()+added, 0);
		}
	}
	protected void addToMeasure(long time, String measureName, long added) {
		Measure m = getTrackWriter().getLastMeasure(measureName);
		if(m == null) {
			saveMeasure(time, measureName, added, 0);
		}
		else {
			saveMeasure(time, measureName, (Long)m.getValue()+added, 0);
		}
	}
	protected void addToMeasure(long time, String measureName, double added) {
		Measure m = getTrackWriter().getLastMeasure(measureName);
		if(m == null) {
			saveMeasure(time, measureName, added, 0);
		}
		else {
			saveMeasure(time, measureName, (Double)m.getValue()+added, 0);
		}
	}

	/**
	 * Rewrites the last value at a new time, giving the series a sample without changing it; does
	 * nothing when no value exists.
	 */
	protected void copyMeasure(long time, String measureName) {
		Measure m = getTrackWriter().getLastMeasure(measureName);
		if(m != null) {
			saveMeasure(time, measureName, m.getValue(), 0);
		}
	}

	/**
	 * Typed zeros (Long duration, Double others) are what later casts rely on; a stored registered
	 * distance also stops registerUpdate from resetting on each call.
	 */
	private void initMeasures() {
		long runtime = getProvider().getRuntime();
		saveMeasure(runtime, MEASURE_DURATION, 0L, 0);
		saveMeasure(runtime, MEASURE_DISTANCE_REGISTERED, 0.0, 0);
		saveMeasure(runtime, MEASURE_SPEED_AVERAGE, 0.0, 0);
		saveMeasure(runtime, MEASURE_SPEED_MAX, 0.0, 0);
	}

	private long mLastDurationTime;
	private static final double TIME_MPY = 0.001;

	/**
	 * Adds the runtime elapsed since the previous accepted update: last at 10000, now 14200 adds
	 * 4200 ms. Callers must set mLastLocationTimeGet right after, as registerUpdate does. Bit 4096
	 * re-records the duration unchanged instead.
	 */
	private void updateTime(int saveOptions) {
		Measure durationMeasure = getTrackWriter().getLastMeasure(MEASURE_DURATION);
		if(durationMeasure != null) {
			mLastDurationTime = (Long)durationMeasure.getValue();
		}
		GPSLocationProvider provider = getProvider();
		if(hasFlag(saveOptions, 4096)) {
			copyMeasure(provider.getRuntime(), MEASURE_DURATION);
		}
		else if(mLastLocationTimeGet != -1) {
			// Math.abs keeps the increment positive even if runtime went backwards.
			long timediff = Math.abs(mLastLocationTimeGet - getProvider().getRuntime());
			addToMeasure(provider.getRuntime(), MEASURE_DURATION, timediff);
		}
		else {
			if(getTrackWriter().getLastMeasure(MEASURE_DURATION) == null) {
				saveMeasure(provider.getRuntime(), MEASURE_DURATION, 0L, saveOptions);
			}
		}
	}

	/**
	 * Keys under which measures are stored and looked up in the TrackWriter.
	 */
	public static final String MEASURE_POSITION_LATITUDE = "position.latitude";
	public static final String MEASURE_POSITION_LONGITUDE = "position.longitude";
	public static final String MEASURE_POSITION_ALTITUDE = "position.altitude";
	public static final String MEASURE_POSITION_DTM = "position.dtm";
	public static final String MEASURE_POSITION_ORIENTATION = "position.orientation";
	public static final String MEASURE_POSITION_ACCURACYH = "position.accuracyH";
	public static final String MEASURE_POSITION_ACCURACYV = "position.accuracyV";
	public static final String MEASURE_SPEED_INSTANT = "speed.instant";
	public static final String MEASURE_SPEED_AVERAGE = "speed.average";
	public static final String MEASURE_SPEED_MAX = "speed.max";
	public static final String MEASURE_SPEED_PACE = "speed.pace";
	public static final String MEASURE_SPEED_UPHILL = "speed.uphill";
	public static final String MEASURE_HEIGHT_SLOPE = "height.slope";
	public static final String MEASURE_HEIGHT_MAX = "height.max";
	public static final String MEASURE_HEIGHT_MIN = "height.min";
	public static final String MEASURE_HEIGHT_UPHILL = "height.uphill";
	public static final String MEASURE_HEIGHT_DOWNHILL = "height.downhill";
	public static final String MEASURE_HEIGHT_TOTAL = "height.total";
	public static final String MEASURE_DISTANCE_3D = "distance.3d";
	public static final String MEASURE_DISTANCE_KM_EFFORT = "distance.kmEffort";
	public static final String MEASURE_DISTANCE_REGISTERED = "distance.registered";
	public static final String MEASURE_TIME_REMAINING = "time.remaining";
	public static final String MEASURE_DURATION = "duration";
	public static final String MEASURE_CALORIES_BURNT = "calories.burnt";
	public static final String MEASURE_TRAIL_ON = "trail.on";
	public static final String MEASURE_TRAIL_WAY = "trail.way";
	
	@Override
	public DenivInfo getDenivInfo() {
		// Returns the cached info right away while any refresh runs on another thread, so the
		// result may be null or older than the refresh just started.
		updateDenivAsyncIfNeeded();

		return denivInfo;
	}
	
	/**
	 * Shared with refresh threads; denivInfoDate is set only after a computation, together with
	 * denivInfo.
	 */
	public DenivInfo denivInfo = null;
	public Date denivInfoDate = null;
	
	/**
	 * Mets à jour le calcul du denivelle (dans un thread) si besoin et renvoie vers la fonction correspondante
	 */
	private void updateDenivAsyncIfNeeded() {		
		GLog.v("deniv - asking for deniv update");
		// More than two stored points are needed before a thread starts; each qualifying call
		// starts one, and the synchronized updateDenivIfNeeded serializes them.
		ArrayList<GPSLocation> trailPoints = getTrackWriter().getAllLocations();
		if(trailPoints == null) {
			GLog.v("deniv - trail points not available");
			// Let's return. Not yet available
		}
		else if(trailPoints.size() <= 2){
			GLog.v("deniv - too small amount of trail points to compute deniv");
			// Let's return too
		}
		else {
			GLog.v("deniv - launching thread to update deniv");
			// Let's launch ourself in another thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					updateDenivIfNeeded();
				}
			});
			thread.start();
		}
	}
	/**
	 * Actuellement, nous ont besoin d'actualiser si cela fait plus de 30sec depuis la dernière not null
	 */
	private synchronized void updateDenivIfNeeded() {
		boolean needUpdate = false;
		Date now = new Date();
		// Recomputes when no info exists or the last one is over 30000 ms old by wall clock, so a
		// 31 s old result is refreshed.
		if(denivInfo == null) {
			needUpdate = true;
		}
		else {
			if(now.getTime() - denivInfoDate.getTime() > 30 * 1000) {
				needUpdate = true;
			}
		}
		if(needUpdate) {
			GLog.v("deniv - deniv update needed");
			updateDeniv();
		}
		else {
			GLog.v("deniv - deniv update not needed");
		}
	}
	
	/**
	 * Force l'actualisation du denivelle. A n'appeler que de manière threadée ou
	 * via un thread d'actualisation
	 */
	synchronized public void updateDeniv() {
		GLog.v("deniv - updating deniv");
		 ArrayList<GPSLocation> trailPoints = getTrackWriter().getAllLocations();
		 if(trailPoints == null) {
			 GLog.v("deniv - trail points not available");
			 // Not available
		 }
		 else if(trailPoints.size() <= 2){
			 GLog.v("deniv - not enough trail points to calculate deniv");
			 // Not enough trailpoints. We cancel as well
		 }
		 else  {
			// A missing or zero registered distance also skips the computation and leaves
			// denivInfo and its date unchanged.
			Measure distanceMeasure = getTrackWriter().getLastMeasure(MEASURE_DISTANCE_REGISTERED);
			if(distanceMeasure == null || (Double) distanceMeasure.getValue() == 0) {
				GLog.v("deniv - not enough distance to calculate deniv");
				// If not yet available or too small
				// Do nothing
			}
			else {
				// The path is built from stored fixes with their device elevation; DenivCalculator
				// receives the HGT reader too.
				LocationPath path = new LocationPath(trailPoints.size());
				for(int i = 0; i < trailPoints.size(); i++) {
					GPSLocation trailPoint = trailPoints.get(i);
					path.addLocation(new Location(trailPoint.getLatitude(), trailPoint.getLongitude(), trailPoint.getElevation()));
				}
				
				denivInfo = DenivCalculator.calculateDeniv(path, mHgtReader);
				
				// The three height measures are written only when all are present, but info and
				// date are updated anyway, so the 30 s wait applies after partial results too.
				if(denivInfo.getPosden() != null && denivInfo.getNegden() != null && denivInfo.getTotalden() != null) {
					long runtime = getProvider().getRuntime();
					saveMeasure(runtime, MEASURE_HEIGHT_UPHILL, denivInfo.getPosden());
					saveMeasure(runtime, MEASURE_HEIGHT_DOWNHILL, denivInfo.getNegden());
					saveMeasure(runtime, MEASURE_HEIGHT_TOTAL, denivInfo.getTotalden());
				}
				
				denivInfoDate = new Date();
				GLog.v("deniv - deniv updated : " + denivInfo.toString());
			}
		}
	}

	/**
	 * Sum of 3D increments that arrived during a background recomputation; reset to 0 once added
	 * to a valid result.
	 */
	private double mDistance3DTemporaryValue;
	private final Object mDistance3DLock = new Object();

	private void updateDistance3dAsync(final long time) {
		// Set on the calling thread, which holds mDistance3DLock, before the thread starts, so
		// later segments accumulate instead of launching another computation.
		mRealLengthComputing = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The length is computed outside the lock; only merging pending increments and
				// clearing the flag happen under it.
				double realLength3d = computeRealLength();
				synchronized(mDistance3DLock) {
					if(Double.isNaN(realLength3d)) {
						saveMeasure(getProvider().getRuntime(), MEASURE_DISTANCE_3D, Double.NaN);
					}
					else {
						realLength3d = realLength3d + mDistance3DTemporaryValue;
						saveMeasure(getProvider().getRuntime(), MEASURE_DISTANCE_3D, realLength3d);
						mDistance3DTemporaryValue = 0;
					}
					mRealLengthComputing = false;
				}
			}
		});
		thread.start();
	}

	/**
	 * Rebuilds the path from all stored fixes with HGT altitude replacing device elevation;
	 * LocationPath.getRealLength gives the length.
	 */
	private double computeRealLength() {
		ArrayList<GPSLocation> trailPoints = getTrackWriter().getAllLocations();
		LocationPath path = new LocationPath();
		for(int i = 0; i < trailPoints.size(); i++) {
			GPSLocation trailPoint = trailPoints.get(i);
			path.addLocation(new GPSLocation.Builder(trailPoint.getLatitude(), trailPoint.getLongitude()).setAltitude(mHgtReader.getElevationFromHgt(trailPoint.getLatitude(), trailPoint.getLongitude())).build());
		}
		return path.getRealLength();
	}
}
