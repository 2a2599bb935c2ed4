/*
 * Places distance labels along a line at round intervals, each carrying the distance travelled
 * from the start. It follows the same leg walk as the arrow decorator, but distanceFrom scales
 * distances by 0.001 and getOffset returns the unscaled slice. createMileage multiplies back by
 * 1000 when handing the value to the LayerFactory. Labels are skipped on legs with neither end
 * inside the bounding box.
 */
package com.fenvelin.libs.maps.layers.util;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;

import java.util.ArrayList;
import java.util.List;

public class MileageDecoratorFactory extends DecoratorFactoryBase implements LineDecoratorFactory {

	public MileageDecoratorFactory(GMap map, GLine path, LayerFactory factory) {
		super(map, path, factory);
	}

	@Override
	public List<GMarker> buildDecorators() {

		final List<GMarker> mileages = new ArrayList<GMarker>();
		final double offset = getOffset();

		// Marks start at zero, so the first label sits one full offset from the start; with offset
		// 20 the labels fall at 20, 40, 60.
		final double markerValueInInterval = 0.0;

		final int size = mLp.getCoordinates().size();

        if(size > 0) {

			double lastMarkerValue = markerValueInInterval;

			Location first = mLp.getCoordinates().elementAt(0);
			boolean firstInsideBBOX = mBbox.contains(first);

            final double[] result = new double[2];

			double cumulativeLength = 0;

			for(int i = 1; i < size; i++) {
				Location second = mLp.getCoordinates().elementAt(i);
				boolean secondInsideBBOX = mBbox.contains(second);

				final double legLen = distanceFrom(first, second);
				cumulativeLength += legLen;
				while (lastMarkerValue + offset <= cumulativeLength) {
					lastMarkerValue += offset;

					// The counter keeps advancing on hidden legs, so labels stay on round
					// multiples of the offset.
					if (firstInsideBBOX || secondInsideBBOX) {

						final double ratio = StrictMath.min(1.0, (lastMarkerValue - (cumulativeLength - legLen)) / legLen);
						// no marker exactly on the last point of the line
						if (i != size - 1 || ratio < 1.0)
						{
                            GeoUtils.interpolateInDeg(result, ratio, first.getLatitude(), first.getLongitude(), second.getLatitude(), second.getLongitude());
							final Location truePosition = new Location(StrictMath.toDegrees(result[0]), StrictMath.toDegrees(result[1]));

							// Labels get a fixed angle of 0 rather than the leg heading.
							final GMarker mileage = createMileage(mSm, truePosition, 0.f, lastMarkerValue);
							mileages.add(mileage);
						}
					}
				}
				first = second;
				firstInsideBBOX = secondInsideBBOX;
			}
		}
		return mileages;
	}
	@Override
	protected double distanceFrom(Location a, Location b) {
		// Scaled by 0.001 so that lengths match the unscaled slice returned by getOffset.
		return GeoUtils.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()) * 0.001;
	}

	@Override
	protected double getOffset() {

		final int zoom = (int) mSm.getZoom();
		final double resolution = 40960.0 / (1 << (zoom));

		int index;
		final double cutoff = resolution;

		for (index = 1; index < STEP_SLICES.length; index++) {
			if (cutoff < STEP_SLICES[index]) break;
		}

		// Example: zoom 10 gives 40960 / 1024 = 40, so the spacing is 20; zoom 0 gives 40960,
		// which runs past the table and yields 5000.
		return STEP_SLICES[index - 1];
	}

	private synchronized GMarker createMileage(GMap map, Location location, float angle, double distance) {
		// A value of 20 becomes 20000.0f for the factory.
		return mFactory.createMarker(map, this, location, angle, (float) (distance * 1000.0));
	}
}
