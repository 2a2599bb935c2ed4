/*
 * Shared state and spacing helpers for objects that place markers along a line. The constructor
 * captures the map, the line, its coordinate path, the marker factory and the map's bounding box.
 * Subclasses supply distanceFrom and getOffset, and STEP_SLICES gives the steps their spacing is
 * picked from.
 */
package com.fenvelin.libs.maps.layers.util;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.markers.GLine;

public abstract class DecoratorFactoryBase {

	/**
	 * Ascending 1-2-5 steps; getOffset implementations pick the largest step not above a
	 * zoom-based value.
	 */
	protected static final double[] STEP_SLICES =
        { 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0 };
	protected final GMap mSm;
	protected final GLine mLs;
	protected final GLatLngPath mLp;
    protected final LayerFactory mFactory;
    protected final BBOX mBbox;

    protected DecoratorFactoryBase(GMap map, GLine path, LayerFactory factory) {

        this.mSm = map;
        this.mLs = path;
        this.mLp = path.getPath();
        this.mFactory = factory;
        // The bounding box is read once here; building decorators later doesn't ask the map again.
        this.mBbox  = map.getBBOX();
    }

	static Location calculateTruePoint (double offset, double cumulativeLength, double legLen, Location first, Location second, int index)
	{
		final double[] result = new double[2];

		// k is the fraction along the leg for the index-th mark: cumulativeLength 30, index 1,
		// offset 20 and legLen 30 give 1 - 10/30 = 2/3.
		double k = 1.0 - ((cumulativeLength - index * offset) / legLen);
		GeoUtils.interpolateInDeg(result, k, first.getLatitude(), first.getLongitude(), second.getLatitude(), second.getLongitude());
		return new Location(StrictMath.toDegrees(result[0]), StrictMath.toDegrees(result[1]));
	}

	protected abstract double distanceFrom(Location a, Location b);

	protected abstract double getOffset();
}
