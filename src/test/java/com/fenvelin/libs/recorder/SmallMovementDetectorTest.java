/*
 * Feeds a SmallMovementDetector latitude-only fixes north of an origin at 50 N, 4 E and checks
 * when it reports a slow movement. The tests require at least four cached fixes, each farther from
 * the origin than the one before, and a last fix beyond about ten metres. The cache is a sliding
 * window that holds only the newest fixes.
 */
package com.fenvelin.libs.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.tracking.GPSLocation;

import org.junit.Test;

public class SmallMovementDetectorTest {

	/** About 5 m of latitude. */
	private static final double STEP = 0.000045;

	private static GPSLocation at(double lat) {
		// Every fix and the origin share longitude 4.0, so the distance from the origin grows with
		// latitude alone.
		return new GPSLocation.Builder(lat, 4.0).build();
	}

	private static SmallMovementDetector detector(double... latitudes) {
		// A window of 10 fixes is larger than any list the tests pass, so no fix is dropped.
		SmallMovementDetector detector = new SmallMovementDetector(10);
		detector.setOrigin(at(50.0));
		for (double lat : latitudes) {
			detector.cacheLocation(at(lat));
		}
		return detector;
	}

	@Test
	public void steadilyMovingAwayMoreThanTenMetersIsASlowMovement() {
		assertTrue(detector(50.0 + STEP, 50.0 + 2 * STEP, 50.0 + 3 * STEP, 50.0 + 4 * STEP).isSlowMovement());
	}

	@Test
	public void aFixComingBackTowardsTheOriginBreaksTheTrend() {
		// The third fix (about 10 m) is nearer than the second (about 15 m), so the trend fails
		// even though the last fix is about 20 m out.
		assertFalse(detector(50.0 + STEP, 50.0 + 3 * STEP, 50.0 + 2 * STEP, 50.0 + 4 * STEP).isSlowMovement());
	}

	@Test
	public void threeFixesAreNotEnough() {
		// These reach about 30 m, farther than the passing four-fix case, so the count of fixes
		// decides here, not the distance.
		assertFalse(detector(50.0 + 2 * STEP, 50.0 + 4 * STEP, 50.0 + 6 * STEP).isSlowMovement());
	}

	@Test
	public void stayingWithinTenMetersIsNoMovement() {
		// Distances of about 2.5, 5, 7.5 and 9 m grow steadily but stay under ten metres.
		assertFalse(detector(50.0 + STEP / 2, 50.0 + STEP, 50.0 + 1.5 * STEP, 50.0 + 1.8 * STEP).isSlowMovement());
	}

	@Test
	public void theWindowKeepsOnlyTheLatestFixes() {
		SmallMovementDetector detector = new SmallMovementDetector(3);
		detector.setOrigin(at(50.0));
		// Five outward fixes from about 5 to 25 m would pass with a larger window.
		for (int i = 1; i <= 5; i++) detector.cacheLocation(at(50.0 + i * STEP));
		// only 3 fixes are kept, which is not enough for a movement
		assertFalse(detector.isSlowMovement());
	}
}
