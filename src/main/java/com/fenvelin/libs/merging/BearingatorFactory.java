/*
 * Holds shared, stateless Bearingator constants: a planar pair in radians and degrees, and a
 * geographic pair that delegates to GeoUtils. The degree planar variant reuses the radian one, so
 * both share the same zero direction and wrap rule.
 */
package com.fenvelin.libs.merging;

import com.fenvelin.libs.maps.GeoUtils;

public class BearingatorFactory
{
	public static final Bearingator EUCLIDIAN_BEARINGATOR_IN_RAD = new Bearingator() {
		/**
		 * Returns the bearing in rad, measured clockwise from the Y axis.
		 * Range is (-PI, PI].
		 */
		@Override
		public double bearing(double x1, double y1, double x2, double y2) {
			double b = StrictMath.atan2(y2 - y1, x2 - x1);
			// Converts atan2's counter-clockwise angle from the X axis into a clockwise angle from
			// the Y axis: from (0,0) to (1,0), atan2 gives 0 and b becomes PI/2.
			b = StrictMath.PI / 2 - b;
			// Wraps values above PI once: from (0,0) to (-1,-1), atan2 gives -3PI/4, b is 5PI/4,
			// then -3PI/4; straight down gives exactly PI, which is kept.
			if (StrictMath.PI < b) b -= StrictMath.PI * 2;
			return b;
		}
	};
	
	public static final Bearingator EUCLIDIAN_BEARINGATOR_IN_DEG = new Bearingator() {
		@Override
		public double bearing(double x1, double y1, double x2, double y2) {
			// Converts the radian result, so the range becomes (-180, 180].
			return StrictMath.toDegrees(EUCLIDIAN_BEARINGATOR_IN_RAD.bearing(x1, y1, x2, y2));
		}
	};

	public static final Bearingator LAT_LON_BEARINGATOR_IN_RAD = new Bearingator() {
		/**
		 * Return azimuth in rad.
		 */
		@Override
		public double bearing(double x1, double y1, double x2, double y2) {
			// Passes each pair to GeoUtils as (y, x), so callers give x before y, as with the
			// planar variants.
			return GeoUtils.bearingInRad(y1, x1, y2, x2);
		}
	};
	
	public static final Bearingator LAT_LON_BEARINGATOR_IN_DEG = new Bearingator() {
		@Override
		public double bearing(double x1, double y1, double x2, double y2) {
			return GeoUtils.bearingInDeg(y1, x1, y2, x2);
		}
	};
}
