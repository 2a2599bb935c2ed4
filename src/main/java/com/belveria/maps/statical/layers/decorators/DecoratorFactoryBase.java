/*
 * Shared base for factories that place decorator layers at regular distances along a line on a
 * static map. The constructor captures the map, the line, its path, the layer factory and the map
 * bounds once, so each factory works from the map view it was built with. Subclasses supply the
 * distance measure and the spacing.
 */
package com.belveria.maps.statical.layers.decorators;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.staticmap.StaticMap;
import com.fenvelin.staticmap.layers.components.LineString;

abstract class DecoratorFactoryBase {
    /**
     * Ascending 1-2-5 steps. Subclasses take the largest entry not above the current map scale as
     * their marker spacing.
     */
    protected static final double[] STEP_SLICES = {
            0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000};

    protected final StaticMap mSm;
    protected final LineString mLs;
    protected final LocationPath mLp;
    protected final LayerFactory mFactory;
    protected final BBOX mBbox;

    protected DecoratorFactoryBase(StaticMap sm, LineString ls, LayerFactory mLayerFactory) {
        this.mSm = sm;
        this.mLs = ls;
        this.mLp = ls.getPath();
        this.mFactory = mLayerFactory;
        this.mBbox = sm.getBounds();
    }

    static Location calculateTruePoint(double offset, double stop, double totalMeters, Location l1, Location l2, int i) {
        double fraction;
        double[] ll;
        fraction = 1.0 - (stop - i * offset) / totalMeters;
        ll = new double[2];
        GeoUtils.interpolateInDeg(ll, fraction,
                l1.getLatitude(), l1.getLongitude(),
                l2.getLatitude(), l2.getLongitude());
        Location marker = new Location(StrictMath.toDegrees(ll[0]), StrictMath.toDegrees(ll[1]));
        return marker;
    }

    protected abstract double distanceFrom(Location l1, Location l2);

    protected abstract double getOffset();
}
