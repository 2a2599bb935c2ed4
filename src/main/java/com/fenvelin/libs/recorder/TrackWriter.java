package com.fenvelin.libs.recorder;

import com.fenvelin.libs.tracking.GPSLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage behind a recorder: receives locations and timestamped measures and returns the latest
 * value per measure key.
 */
public interface TrackWriter {

	/**
	 * The recorder use this method to write data (new locations) to the track file or database
	 * @param location The location to save
	 * @param saveFlags Save flags to indicate how to save the location
	 */
	public void saveLocation(GPSLocation location, int saveFlags);

	/**
	 * The recorder use this method to write data (new locations) to the track file or database
	 * Multiple storage
	 * @param locations The location to save
	 * @param saveFlags Save flags to indicate how to save the location
	 */
	public void saveLocations(List<GPSLocation> locations, int saveFlags);

	/**
	 * The recorder use this method to write data (new measures: speed, distance, elevation, etc...) to the track file or database
	 * @param time The time when the measure happened
	 * @param measureKey The key ID of measure type (i.e.: "speed")
	 * @param measureValue The value of the measure (i.e.: 21.479)
	 * @param saveFlags Save flags to indicate how to save the measure
	 */
	public void saveMeasure(long time, String measureKey, Object measureValue, int saveFlags);

	/**
	 * Stores an already built measure under the given key.
	 */
	public void saveMeasure(String measureKey, Measure measure, int saveFlags);

	/**
	 * Returns the measure, saved at the specified moment and with the specific key
	 * @param time When the measure happened (the actual time)
	 * @param measureKey The measure key (as formulated in {@link #saveMeasure(long, String, Object, int)}
	 * @return The measure corresponding to the key and time
	 */
	public Measure getMeasure(long time, String measureKey);

	/**
	 * Returns the last measure for the measureKey specified. This is used for measures which are accumulative or needing previous measures such as time, height, distance, etc.
	 * @param measureKey The measure key (for example {@code LocationRecorderOld.MEASURE_DURATION})
	 * @return The last saved measure, or {@code null} if no such key if found
	 */
	public Measure getLastMeasure(String measureKey);

	/**
	 * May return null while locations are not yet available; callers check for it before use.
	 */
	public ArrayList<GPSLocation> getAllLocations();
}
