/*
 * Feeds LocationRecorderDefault a made-up walk and reads what it wrote into a MemoryTrackWriter.
 * Each test starts from a first point registered at time 0 with FLAG_FIRST_POINT. walk then sends
 * a fix every 5 s, each about 5 m further north, through onLocationUpdate. The tests read the
 * stored locations and the last distance, duration and average speed measures. The provider's
 * clock and accuracy are set by the same moveTo call as its fix, so they always match.
 */
package com.fenvelin.libs.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.recorder.writers.MemoryTrackWriter;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;

import org.junit.Before;
import org.junit.Test;

public class LocationRecorderDefaultTest {

	/** About 5 m of latitude. */
	private static final double STEP = 0.000045;
	private static final double LAT0 = 50.0;
	private static final double LON0 = 4.0;

	private FakeProvider provider;
	private MemoryTrackWriter writer;
	private LocationRecorderDefault recorder;

	@Before
	public void setUp() {
		provider = new FakeProvider();
		writer = new MemoryTrackWriter();
		recorder = new LocationRecorderDefault(provider, writer, null);
		// Accuracy 5 at time 0, registered directly with the flag that marks the start of a
		// record.
		provider.moveTo(0, LAT0, 5);
		recorder.registerUpdate(provider.getLocation(), LocationRecorder.FLAG_FIRST_POINT);
	}

	/** One fix every 5 s, 5 m further north each time. */
	private void walk(int fixes, int accuracy) {
		// Fix i is i * 5 s and i steps in, so n fixes cover about 5n m in 5n s.
		for (int i = 1; i <= fixes; i++) {
			provider.moveTo(i * 5000L, LAT0 + i * STEP, accuracy);
			recorder.onLocationUpdate(provider.getLocation());
		}
	}

	@Test
	public void aSteadyWalkIsRecordedWithItsDistanceAndDuration() {
		walk(4, 10);

		// The start plus four fixes, and 4 x 5 m = 20 m.
		assertEquals(5, writer.getAllLocations().size());
		assertEquals(20.0, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_DISTANCE_REGISTERED).getValue(), 0.5);
		// the first fix after the start only sets the reading time
		assertEquals(15000L, writer.getLastMeasure(LocationRecorderDefault.MEASURE_DURATION).getValue());
		// 20 m over 15 s is about 1.33 m/s.
		assertEquals(20.0 / 15, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_SPEED_AVERAGE).getValue(), 0.05);
	}

	@Test
	public void theFirstPointStoresAZeroAverageSpeed() {
		assertEquals(0.0, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_SPEED_AVERAGE).getValue(), 0.0);
	}

	@Test
	public void inaccurateFixesAreNotRecorded() {
		// With accuracy 80 none of the fixes is kept, so only the start point remains and the
		// distance stays 0.
		walk(4, 80);

		assertEquals(1, writer.getAllLocations().size());
		assertEquals(0.0, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_DISTANCE_REGISTERED).getValue(), 0.0);
	}

	@Test
	public void fixesWithinTenMetersAreKeptAsideUntilTheMovementIsClear() {
		// After three fixes only the start is written, yet four fixes write all five points: the
		// held fixes are written together once the movement is clear.
		walk(3, 10);

		assertEquals(1, writer.getAllLocations().size());
		// Holding fixes back is not a pause; only 15 s have passed.
		assertFalse(recorder.isInCounterPause());
	}

	@Test
	public void countersPauseAfterThirtySecondsWithoutMovement() {
		walk(1, 10);
		// The clock jumps to 40 s with no move since the fix at 5 s, so 35 s pass without
		// movement.
		provider.moveTo(40000L, LAT0 + STEP, 10);
		recorder.onLocationUpdate(provider.getLocation());

		assertTrue(recorder.isInCounterPause());
		assertEquals(0L, writer.getLastMeasure(LocationRecorderDefault.MEASURE_DURATION).getValue());
	}

	@Test
	public void thePointWhereARecordResumesIsNotJoinedToWhereItPaused() {
		walk(4, 10);
		// Resumed 100 m further on, then four more fixes 5 m apart: the resume point passes
		// through the fixes kept aside like the others.
		for (int i = 0; i <= 4; i++) {
			// The resume point is at 60 s and 24 steps north, 20 steps (100 m) past the last fix
			// at step 4.
			provider.moveTo(60000L + i * 5000L, LAT0 + (24 + i) * STEP, 10);
			// FLAG_NO_MEASURE_UPDATE is passed only with the resume point.
			recorder.registerUpdate(provider.getLocation(), i == 0 ? LocationRecorder.FLAG_NO_MEASURE_UPDATE : 0);
		}

		// Nine points and 35 m, which is the 20 m before the pause plus 15 m after it; none of the
		// 100 m jump is counted.
		assertEquals(9, writer.getAllLocations().size());
		assertEquals(35.0, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_DISTANCE_REGISTERED).getValue(), 0.5);
	}

	/** A provider whose fix and clock the test sets. */
	private static class FakeProvider implements GPSLocationProvider {
		private GPSLocation location;
		private long runtime;
		private double accuracy;

		void moveTo(long time, double latitude, double accuracy) {
			this.runtime = time;
			this.accuracy = accuracy;
			// The fix gets the accuracy cut to an int, while getAccuracy keeps the double.
			this.location = new GPSLocation.Builder(latitude, LON0).setTime(time).setAccuracyH((int) accuracy).build();
		}

		@Override public void addListener(GPSLocationProviderListener l) { }
		@Override public void removeListener(GPSLocationProviderListener l) { }
		@Override public double getLatitude() { return location.getLatitude(); }
		@Override public double getLongitude() { return location.getLongitude(); }
		@Override public double getAltitude() { return location.getElevation(); }
		@Override public double getOrientation() { return 0; }
		@Override public double getSpeed() { return location.getSpeed(); }
		@Override public double getAccuracy() { return accuracy; }
		@Override public double getSpeedKmh() { return location.getSpeed() * 3.6; }
		/**
		 * The current, last and last accurate locations are always the same fix, so the recorder
		 * cannot tell them apart.
		 */
		@Override public GPSLocation getLocation() { return location; }
		@Override public GPSLocation getLastLocation() { return location; }
		@Override public GPSLocation getLastAccurateLocation() { return location; }
		@Override public double getLastLatitude() { return location.getLatitude(); }
		@Override public double getLastLongitude() { return location.getLongitude(); }
		@Override public double getLastAccuracy() { return accuracy; }
		@Override public boolean isLocationValid() { return location != null; }
		@Override public boolean isLastLocationValid() { return location != null; }
		@Override public boolean isLastAccurateLocationValid() { return location != null; }
		@Override public boolean isLocationAvailable() { return location != null; }
		@Override public boolean isStarted() { return true; }
		@Override public long getRuntime() { return runtime; }
	}
}
