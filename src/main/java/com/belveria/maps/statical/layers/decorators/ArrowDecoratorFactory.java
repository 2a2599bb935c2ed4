package com.belveria.maps.statical.layers.decorators;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.MathAngle;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;
import com.fenvelin.staticmap.layers.components.LineString;
import com.fenvelin.staticmap.layers.components.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Places arrow markers at a regular distance along the line, only on segments with at least one
 * end inside the map bounds.
 */
public class ArrowDecoratorFactory extends DecoratorFactoryBase implements LineDecoratorFactory {


    public ArrowDecoratorFactory(StaticMap sm, LineString ls, LayerFactory factory) {
        super(sm, ls, factory);

    }

    /**
     * Build Markers
     */
    @Override
    public List<Layer> buildDecorators() {
        List<Layer> markers = new ArrayList<>();
        double offset = getOffset();
        if (mLp.getCountOfPoints() > 0) {
            // Starting half an interval before zero puts the first arrow at half the interval. For
            // example, an offset of 2000 m gives arrows at 1000 m, 3000 m, 5000 m and so on.
            double start = offset * .5 * -1;
            double stop = start;
            Location l1 = mLp.getLocationAtIndex(0);
            boolean l1ok = mBbox.contains(l1);

            double totalMeters = 0;
            double meters;
            double fraction;
            double[] result = new double[2];
            for (int i = 1; i < mLp.getCountOfPoints(); i++) {
                Location l2 = mLp.getLocationAtIndex(i);
                boolean l2ok = mBbox.contains(l2);
                meters = distanceFrom(l1, l2);
                totalMeters += meters;
                // A long segment can hold several arrows, so the loop keeps adding until the next
                // stop passes the distance covered so far.
                while (stop + offset <= totalMeters) {
                    stop += offset;
                    if (l1ok || l2ok) {
                        float angle = findAngle(l1, l2);
                        // Fraction of the current segment at which the stop falls, capped at 1.0.
                        fraction = StrictMath.min(1.0, (stop - (totalMeters - meters)) / meters);
                        // Skips a stop landing exactly on the last point so no arrow sits on the
                        // end flag.
                        if (i != mLp.getCountOfPoints() - 1 || !(fraction >= 1.0)) {
                            GeoUtils.interpolateInDeg(result, fraction,
                                    l1.getLatitude(), l1.getLongitude(),
                                    l2.getLatitude(), l2.getLongitude());
                            // The interpolated values are converted with toDegrees before building
                            // the Location, so they are treated as radians.
                            Location marker = new Location(StrictMath.toDegrees(result[0]), StrictMath.toDegrees(result[1]));
                            markers.add(createArrow(mSm, marker, angle, (float) stop));
                        }
                    }
                }
                l1 = l2;
                l1ok = l2ok;
            }
        }
        return markers;
    }

    /**
     * Returns the direction angle, in degrees, between 2 locations.
     *
     * @param l1 the first location
     * @param l2 the second location
     * @return the angle in degrees, or 0 when it cannot be computed
     */
    private static float findAngle(Location l1, Location l2) {
        Double direction = MathAngle.getDirectionAngleBetween(l1, l2);
        if (direction == null) return 0;
        float angle = direction.floatValue();
        return angle;
    }

    /**
     * Create a marker to represent an arrow at a particular location in a particular direction
     *
     * @param sm            the map the arrow is drawn on
     * @param arrowLocation the location of the arrow
     * @param angle         the angle to rotate from the default direction (top)
     * @param stopDistance  the distance along the line, in meters
     * @return the arrow marker
     */
    private synchronized Marker createArrow(StaticMap sm, Location arrowLocation, float angle, float stopDistance) {
        sm.metersPerPixel();
        System.out.println("location for arrow: " + arrowLocation.getLatitude() + "," + arrowLocation.getLongitude());
        return (Marker) mFactory.createMarker(sm, this, arrowLocation, angle, stopDistance);
    }

    @Override
    protected double distanceFrom(Location l1, Location l2) {
        // The distance has float precision: GeoUtils.distanceBetween returns a float.
        return GeoUtils.distanceBetween(
                l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }


    @Override
    protected double getOffset() {
        // Assumes 40960 m per pixel at zoom 0, halved at each zoom level. At zoom 10 this gives 40
        // m per pixel.
        double metersPerPixel = (double) 40960 / (1 << mSm.getZoom());
        int i = 1;
        while (i < STEP_SLICES.length && metersPerPixel >= STEP_SLICES[i]) i++;
        // Picks the largest slice not above meters per pixel, scaled from km to m. At zoom 10, 40
        // falls between 20 and 50, so the interval is 20 km. Values below 0.2 keep the first
        // slice.
        return STEP_SLICES[i - 1] * 1000;
    }
}
