/*
 * Debug writer that keeps everything MemoryTrackWriter keeps and also logs each saved location and
 * measure through GLog at verbose level.
 */
package com.fenvelin.libs.recorder.writers;

import com.fenvelin.libs.recorder.Measure;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.util.GLog;

/**
 * A debug TrackWriter : outputs every save* in logcat (with {@link GLog})
 */
public class LogTrackWriter extends MemoryTrackWriter {

	public LogTrackWriter() {
		super();
	}

	@Override
	public void saveLocation(GPSLocation location, int trackSectionId) {
		super.saveLocation(location, trackSectionId);
		GLog.v("Location at " + location.toString());

	}

	@Override
	public void saveMeasure(long startTimeToStoreWith, String key, Object value, int trackSectionId) {
		super.saveMeasure(startTimeToStoreWith, key, value, trackSectionId);
		// The value is concatenated into the text, so a null value logs as the word null.
		GLog.v("Measure: " + key + "  with value: " + value);
		
	}

	@Override
	public void saveMeasure(String key, Measure measure, int trackSectionId) {
		super.saveMeasure(key, measure, trackSectionId);
		// Only the key and value are logged; the Measure's time is left out.
		GLog.v("Measure: " + key + "  with value: " + measure.getValue());
	}
}
