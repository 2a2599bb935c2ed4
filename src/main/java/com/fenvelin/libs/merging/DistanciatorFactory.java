/*
 * Holds shared, stateless Distanciator constants, each measuring the distance between (x1, y1) and
 * (x2, y2). The planar ones use plain coordinate differences; the geographic one delegates to
 * GeoUtils. The Euclidean constant can also compare two named feature vectors.
 */
package com.fenvelin.libs.merging;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.math.Distanciator;

import java.util.Map;

public class DistanciatorFactory
{
	public static final Distanciator TAXI_DISTANCIATOR = new Distanciator() {
		/**
		 * computes the sum of the 1D distances and returns it
		 */
		@Override
		public double distance(double x1, double y1, double x2, double y2) 
		{
			// Manhattan distance: from (0,0) to (3,-4) gives 3 + 4 = 7.
			double xDiff = StrictMath.abs(x2-x1);
			double yDiff = StrictMath.abs(y2-y1);
			return xDiff+yDiff;
		}

		@Override
		public double distanceByFeatures(Map<String, Double> features1, Map<String, Double> features2) {
			throw new IllegalStateException("Not yet implemented");
		}
	};
	
	public static final Distanciator EUCLIDIAN_SQUARE_DISTANCIATOR = new Distanciator()
	{
		@Override
		public double distanceByFeatures(Map<String, Double> features1, Map<String, Double> features2) {
			throw new IllegalStateException("Not yet implemented");
		}
		/**
		 * computes dx^2 + dy^2, the square of the EUCLIDIAN_DISTANCIATOR distance, and returns it
		 */
		@Override
		public double distance(double x1, double y1, double x2, double y2) 
		{
			// Skips the square root, so it only ranks distances: (0,0) to (3,-4) gives 25.
			// Thresholds compared with it must be squared too.
			return (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2);
		}
	};
	
	/**
	 * computes the euclidian distance between 2 points
	 */
	public static final Distanciator EUCLIDIAN_DISTANCIATOR = new Distanciator()
	{
		/**
		 * computes the square root of dx^2 + dy^2 and returns it
		 */
		@Override
		public double distance(double x1, double y1, double x2, double y2) 
		{
			// From (0,0) to (3,-4) this gives sqrt(25) = 5.
			return StrictMath.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
		}

		@Override
		public double distanceByFeatures(Map<String, Double> features1, Map<String, Double> features2)
		{
			if(features1 == null || features2 == null) throw new IllegalArgumentException("Feature vectors can't be null");
			double total = 0;
			// Only keys of features1 are visited; a key missing or null in either map adds
			// nothing. {a:1, b:2} against {a:4, c:9} uses only a: sqrt(9) = 3. Two empty maps give
			// 0.
			for (String key: features1.keySet()) {
				Double value1 = features1.get(key);
				Double value2 = features2.get(key);
				if(value1 == null || value2 == null) continue;
				else total += Math.pow(value1 - value2,2);
			}
			return Math.sqrt(total);
		}
	};
	
	public static final Distanciator LAT_LON_DISTANCIATOR = new Distanciator()
	{
		/**
		 * computes the distance between 2 geographical points
		 */
		@Override
		public double distance(double x1, double y1, double x2, double y2) {
			// Passes each pair to GeoUtils as (y, x), matching the order of the geographic bearing
			// constants.
			return GeoUtils.distanceBetweenAccurate(y1, x1, y2, x2);
		}

		@Override
		public double distanceByFeatures(Map<String, Double> features1, Map<String, Double> features2) {
			throw new IllegalStateException("Not yet implemented");
		}
	};
}
