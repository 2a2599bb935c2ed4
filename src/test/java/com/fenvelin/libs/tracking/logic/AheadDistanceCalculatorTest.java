/*
 * Checks AheadDistanceCalculator. The distance ahead is the speed in m/s times the ahead time plus
 * an optional offset, rounded up. It is kept between the distances covered at 5 and 120 km/h over
 * the ahead time alone.
 */
package com.fenvelin.libs.tracking.logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AheadDistanceCalculatorTest {

	@Test
	public void theDistanceIsTheAheadTimeAtTheCurrentSpeed() {
		// 20 s ahead at 10 m/s
		assertEquals(200, new AheadDistanceCalculator(20000).getDistanceAhead(0, 10));
	}

	@Test
	public void theDistanceIsKeptBetweenFiveAndOneHundredTwentyKmh() {
		AheadDistanceCalculator calculator = new AheadDistanceCalculator(20000);
		// 5 km/h during 20 s = 27.8 m, rounded up
		assertEquals(28, calculator.getDistanceAhead(0, 0.5));
		// 120 km/h during 20 s = 666.7 m, rounded up
		assertEquals(667, calculator.getDistanceAhead(0, 50));
	}

	@Test
	public void theOffsetLengthensTheDistanceButNotItsBounds() {
		AheadDistanceCalculator calculator = new AheadDistanceCalculator(20000, 10000);
		// (20 + 10) s at 10 m/s gives 300 m.
		assertEquals(300, calculator.getDistanceAhead(0, 10));
		// 30 m/s over 30 s would give 900 m, but the cap stays 120 km/h over 20 s, 667 m.
		assertEquals(667, calculator.getDistanceAhead(0, 30));
	}
}
