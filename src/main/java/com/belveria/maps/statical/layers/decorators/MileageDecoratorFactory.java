/*
 * Places distance markers along a path at a spacing in kilometres chosen from the map zoom.
 * buildDecorators walks the segments, keeping a running total, and interpolates a location for
 * each multiple of the spacing that falls inside a segment. The layer factory then builds each
 * marker, receiving the distance converted to meters.
 */
package com.belveria.maps.statical.layers.decorators;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.Layer;
import com.fenvelin.staticmap.layers.components.LineString;
import com.fenvelin.staticmap.layers.components.Marker;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MileageDecoratorFactory
        extends DecoratorFactoryBase
        implements LineDecoratorFactory {

    public MileageDecoratorFactory(StaticMap sm, LineString ls, LayerFactory layerFactory) {
        super(sm, ls, layerFactory);
    }

    @Override
    public List<Layer> buildDecorators() {


        List<Layer> markers = new ArrayList<>();
        double offset = getOffset();
        if (mLp.getCountOfPoints() > 0) {
            double start = 0;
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
                // stop advances even on segments outside the bounds, so later markers still carry
                // their true distance from the start.
                while (stop + offset <= totalMeters) {
                    stop += offset;
                    // A segment gets markers only if at least one of its ends is inside the map
                    // bounds.
                    if (l1ok || l2ok) {
                        // Gives the position of stop within the current segment. With a spacing of
                        // 10 and segments of 6 and 8 km, the total is 14 at the second segment,
                        // and stop 10 gives (10 - 6) / 8 = 0.5, that segment's midpoint.
                        fraction = StrictMath.min(1.0, (stop - (totalMeters - meters)) / meters);
                        if (i != mLp.getCountOfPoints() - 1 || !(fraction >= 1.0)) {
                            GeoUtils.interpolateInDeg(result, fraction,
                                    l1.getLatitude(), l1.getLongitude(),
                                    l2.getLatitude(), l2.getLongitude());
                            Location marker = new Location(StrictMath.toDegrees(result[0]), StrictMath.toDegrees(result[1]));
                            markers.add(createMileage(mSm, marker, 0, stop));
                        }
                    }
                }
                l1 = l2;
                l1ok = l2ok;
            }
        }
        return markers;
    }

    @Override
    protected double distanceFrom(Location l1, Location l2) {
        // Kilometres, to match the spacing from getOffset.
        return GeoUtils.distanceBetween(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude()) * 0.001;
    }

    @Override
    protected double getOffset() {
        // Zoom 12 gives 40960 / 4096 = 10, so the loop stops at i = 7 and the spacing is
        // STEP_SLICES[6] = 10 km.
        double metersPerPixel = (double) 40960 / (1 << mSm.getZoom());
        int i = 1;
        while (i < STEP_SLICES.length && metersPerPixel >= STEP_SLICES[i]) i++;
        return STEP_SLICES[i - 1];
    }

    private synchronized Marker createMileage(StaticMap sm, Location mileageLocation, float angle, double milage) {
        Marker marker = (Marker) mFactory.createMarker(sm, this, mileageLocation, angle, (float) (milage * 1000));
        return marker;
    }

}
