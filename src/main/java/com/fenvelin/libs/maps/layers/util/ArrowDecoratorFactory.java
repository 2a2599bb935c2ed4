/*
 * Places direction arrows along a line at a regular spacing, each turned to the heading of the leg
 * it sits on. buildDecorators walks the path's coordinates leg by leg, adding up lengths from
 * distanceFrom and spacing marks by getOffset, which depends on the map's current zoom. Only legs
 * with an end inside the map's bounding box get arrows. Each arrow is made through the
 * LayerFactory on the Android main thread, and a background caller waits until it exists.
 */
package com.fenvelin.libs.maps.layers.util;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.MathAngle;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ArrowDecoratorFactory extends DecoratorFactoryBase implements LineDecoratorFactory {

	public ArrowDecoratorFactory(GMap map, GLine path, LayerFactory factory) {
		super(map, path, factory);
	}

	@Override
	public List<GMarker> buildDecorators() {

		final List<GMarker> arrows = new ArrayList<GMarker>();
		final double offset = getOffset();


		final int size = mLp.getCoordinates().size();

		if(size > 0) {
			// Starting at minus half an offset puts the first arrow half a step from the start,
			// then one every offset; with offset 20000 that gives 10000, 30000, 50000.
			double lastMarkerValue = -0.5 * offset;

			Location first = mLp.getCoordinates().elementAt(0);
			boolean firstInsideBBOX = mBbox.contains(first);

			final double[] result = new double[2];

			double cumulativeLength = 0.0;

			// With fewer than two coordinates this loop never runs and the list comes back empty.
			for(int i = 1; i < size; i++) {
				Location second = mLp.getCoordinates().elementAt(i);
				boolean secondInsideBBOX = mBbox.contains(second);

				final double legLen = distanceFrom(first, second);
				cumulativeLength += legLen;
				// Example: offset 20000 and a first leg of 30000 gives two marks, at 10000 and
				// 30000, after which 50000 > 30000 ends the loop. A zero-length leg never enters
				// it, because the previous pass already left lastMarkerValue + offset above the
				// total.
				while (lastMarkerValue + offset <= cumulativeLength) {

					lastMarkerValue += offset;

					// lastMarkerValue still advances on hidden legs, so spacing stays even when
					// the line leaves and re-enters the view.
					if (firstInsideBBOX || secondInsideBBOX)
					{
						final float angle = findAngle(first, second);
						// Fraction of this leg where the mark falls: for the mark at 10000 on a
						// leg spanning 0 to 30000, the ratio is 1/3.
						final double ratio = StrictMath.min(1.0, (lastMarkerValue - (cumulativeLength - legLen)) / legLen);
						if (i != size - 1 || ratio < 1.0)
						{

							GeoUtils.interpolateInDeg(result, ratio, first.getLatitude(), first.getLongitude(), second.getLatitude(), second.getLongitude());
							// The interpolated pair is in radians, which is why both halves pass
							// through toDegrees.
							final Location truePosition = new Location(StrictMath.toDegrees(result[0]), StrictMath.toDegrees(result[1]));

							// markers are created on the main thread
							final GMarker arrow = createArrowOnMainThread(truePosition, angle, (float) lastMarkerValue);
							if (arrow != null) {
								arrows.add(arrow);
							}
						}
					}
				}

				first = second;

				firstInsideBBOX = secondInsideBBOX;
			}
		}

		return arrows;
	}

	/**
	 * Falls back to a heading of 0 when MathAngle returns null for the pair.
	 */
	private static float findAngle(Location l1, Location l2) {
		Double angle = MathAngle.getDirectionAngleBetween(l1, l2);
		if (angle == null)
		{
			return 0.f;
		}
		else
		{
			return (float) angle.doubleValue();
		}
	}

	private GMarker createArrowOnMainThread(final Location location, final float angle, final float distance)
	{
		// Called on the main thread, posting and then waiting would block that thread on its own
		// queue, so the arrow is built directly.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return createArrow(mSm, location, angle, distance);
		}
		final FutureTask<GMarker> task = new FutureTask<GMarker>(new Callable<GMarker>() {
			@Override
			public GMarker call() {
				return createArrow(mSm, location, angle, distance);
			}
		});
		new Handler (Looper.getMainLooper()).post(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			task.cancel(false);
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			// A failure inside createArrow reaches the caller as a RuntimeException carrying the
			// original cause.
			throw new RuntimeException(e.getCause());
		}
	}

	private synchronized GMarker createArrow(GMap map, Location location, float angle, float distance)
	{
		final double metersPerPixel = map.getProjection().metersPerPixel();
		System.out.println("location for arrow: " + location.getLatitude() + "," + location.getLongitude());
		return mFactory.createMarker(map, this, location, angle, distance);
	}

	@Override
	protected double distanceFrom(Location a, Location b) {
		// The distance has float precision: GeoUtils.distanceBetween returns a float.
		return GeoUtils.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	@Override
	protected double getOffset() {
		// Example: zoom 10 gives 40960 / 1024 = 40, the loop stops at 50, and the slice 20 becomes
		// 20000 here. Any value under 0.2 yields 0.1, and 5000 or more yields 5000.
		final int zoom = (int) mSm.getZoom();
		final double resolution = 40960.0 / (1 << (zoom));

		int index;
		final double cutoff = resolution;

		for (index = 1; index < STEP_SLICES.length; index++) {
			if (cutoff < STEP_SLICES[index]) break;
		}

		return STEP_SLICES[index - 1] * 1000.0;
	}
}
