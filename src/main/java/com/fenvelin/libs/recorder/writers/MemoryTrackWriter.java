/*
 * Keeps a recorded track in memory: locations in a list in arrival order, and measures grouped by
 * key as insertion-ordered maps from time to value. Every save method ignores trackSectionId, so
 * sections are merged together. The readers query these same structures, and subclasses call the
 * save methods through super to keep this copy complete.
 */
package com.fenvelin.libs.recorder.writers;

import com.fenvelin.libs.format.LocationFormatter;
import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.recorder.TrackWriter;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An in-memory implementation of {@link TrackWriter}.
 */
public class MemoryTrackWriter implements TrackWriter {

	private final ArrayList<GPSLocation> mLocations = new ArrayList<GPSLocation>(1024);
	/**
	 * An insertion-ordered map per key keeps measures in save order; a second value at the same
	 * time replaces the first without moving it.
	 */
	private final HashMap<String, LinkedHashMap<Long, Object>> mMeasures = new HashMap<String, LinkedHashMap<Long, Object>>(41);
	
	@Override
	public void saveLocation(GPSLocation location, int trackSectionId) {
		mLocations.add(location);
	}

	@Override
	public void saveLocations(List<GPSLocation> locations, int trackSectionId) {
		mLocations.addAll(locations);
	}

	@Override
	public void saveMeasure(long time, String key, Object value, int trackSectionId) {
		LinkedHashMap<Long, Object> measureMap = mMeasures.get(key);
		if (measureMap == null) {
			mMeasures.put(key, new LinkedHashMap<Long, Object>());
			measureMap = mMeasures.get(key);
		}
		measureMap.put(time, value);
		
	}

	@Override
	public void saveMeasure(String key, Measure measure, int trackSectionId) {
		saveMeasure(measure.getTime(), key, measure.getValue(), trackSectionId);
	}

	public String getLineString() {
		// Capacity guesses 32 characters per point plus 16; the builder grows if needed. Example:
		// points (1.0,2.0) and (3.0,4.0) give [[1.0,2.0],[3.0,4.0]], and no points give [].
		StringBuilder sb = new StringBuilder(mLocations.size() * 32 + 16);
		sb.append("[");
		for(GPSLocation loc : mLocations) {
			sb.append("[").append(loc.getLatitude()).append(",").append(loc.getLongitude()).append("],");
		}
		// drop the trailing comma, if any location was written
		if (!mLocations.isEmpty()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		return sb.toString();
	}
	
	public void printMemory() {
		GLog.v("LOCATIONS");
		for(GPSLocation l:mLocations) {
			LocationFormatter formatter = new LocationFormatter(0, Locale.getDefault());
			GLog.v(new Date(l.getTime()).toString() + " - " + formatter.format(l));
		}
		GLog.v("MEASURES");
		for(String key : mMeasures.keySet()) {
			if (mMeasures.get(key) != null) {
				for(Long time : mMeasures.get(key).keySet()) {
					GLog.v(new Date(time).toString() + " - " + key + " : " +  mMeasures.get(key).get(time));
				}
			}
		}

	}

	@Override
	public Measure getMeasure(long at, String measureKey) {
		LinkedHashMap<Long, Object> measureMap = mMeasures.get(measureKey);
		if (measureMap == null) {
			// An unknown key is registered with an empty map before returning null. A known key
			// with no value at exactly this time still yields a Measure, whose value is null.
			mMeasures.put(measureKey, new LinkedHashMap<Long, Object>());
			return null;
		}
		return new Measure(at, measureMap.get(at));
	}
	
	@Override
	public Measure getLastMeasure(String measureKey) {
		LinkedHashMap<Long, Object> measureMap = mMeasures.get(measureKey);
		if (measureMap == null) {
			mMeasures.put(measureKey, new LinkedHashMap<Long, Object>());
			return null;
		}

		if (measureMap.isEmpty()) return null;
		// Picks the greatest time, not the last inserted: times saved as 5, 9, 3 return the
		// measure at 9.
		Long bigger = Collections.max(measureMap.keySet());
		return new Measure(bigger, measureMap.get(bigger));
	}

	@Override
	public ArrayList<GPSLocation> getAllLocations() {
		// Returns the internal list itself, so callers see later additions and their changes
		// affect this writer.
		return mLocations;
	}
	
	public void clear() {
		// Only locations are cleared; stored measures stay.
		mLocations.clear();
	}
}
