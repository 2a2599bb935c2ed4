/*
 * Checks the shared distance functions of DistanciatorFactory on plain numbers. It covers taxi,
 * squared Euclidean and Euclidean distance between two points, and the feature-map form, which
 * only the Euclidean function supports.
 */
package com.fenvelin.libs.merging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DistanciatorFactoryTest {

	@Test
	public void planeDistances() {
		// From (0,0) to (3,-4) the taxi distance adds 3 and 4 to make 7. For (3,4) the squared
		// form gives 9 + 16 = 25, and its root is 5.
		assertEquals(7d, DistanciatorFactory.TAXI_DISTANCIATOR.distance(0, 0, 3, -4), 0d);
		assertEquals(25d, DistanciatorFactory.EUCLIDIAN_SQUARE_DISTANCIATOR.distance(0, 0, 3, 4), 0d);
		assertEquals(5d, DistanciatorFactory.EUCLIDIAN_DISTANCIATOR.distance(0, 0, 3, 4), 0d);
	}

	@Test
	public void euclidianDistanceByFeaturesSkipsMissingFeatures() {
		Map<String, Double> f1 = new HashMap<>();
		f1.put("a", 1d);
		f1.put("b", 2d);
		Map<String, Double> f2 = new HashMap<>();
		f2.put("a", 4d);
		// Only "a" is in both maps, so the distance is |4 - 1| = 3, and "b" does not count.
		assertEquals(3d, DistanciatorFactory.EUCLIDIAN_DISTANCIATOR.distanceByFeatures(f1, f2), 0d);
	}

	@Test
	public void euclidianDistanceByFeaturesRefusesNullFeatures() {
		try {
			// A null map must be refused with IllegalArgumentException; any other outcome fails
			// the test.
			DistanciatorFactory.EUCLIDIAN_DISTANCIATOR.distanceByFeatures(null, new HashMap<>());
			fail("null features must be refused");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

	@Test
	public void taxiDistanceByFeaturesIsNotImplemented() {
		try {
			// Even with two empty maps the taxi function throws IllegalStateException rather than
			// returning a value.
			DistanciatorFactory.TAXI_DISTANCIATOR.distanceByFeatures(new HashMap<>(), new HashMap<>());
			fail("not implemented");
		} catch (IllegalStateException expected) {
			// expected
		}
	}
}
