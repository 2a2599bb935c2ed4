/*
 * Predefined vector map styles taken from MapLibre's built-in style table. Three shared constants
 * each wrap an integer code: name() reports that code, and getStyleUrl() turns it into a
 * predefined style. Both zoom limits are returned as -1.
 */
package com.fenvelin.libs.maps.impl.mapbox.maptypes;

import com.fenvelin.libs.maps.maptypes.VectorMapType;

import org.maplibre.android.maps.Style;

@Deprecated
public final class MapboxMapType extends VectorMapType {
    private static final int MAP_OUTDOORS = 0x1;
    private static final int MAP_LIGHT = 0x2;
    private static final int MAP_DARK = 0x3;

    public static final MapboxMapType OUTDOORS = new MapboxMapType(MAP_OUTDOORS);
    public static final MapboxMapType LIGHT = new MapboxMapType(MAP_LIGHT);
    public static final MapboxMapType DARK = new MapboxMapType(MAP_DARK);

    private int mMapType;

    private MapboxMapType() {}

    private MapboxMapType(int type) {
        mMapType = type;
    }

    @Override
    public String name() {
        // For OUTDOORS this yields "MapboxMapType_1".
        return "MapboxMapType_" + mMapType;
    }

    @Override
    public String getStyleUrl() {

        // Only the outdoors code selects the OUTDOORS style. Every other code falls through to
        // LIGHT, including 0, which the no-argument constructor leaves in place.
        switch (mMapType) {
            case MAP_OUTDOORS: return Style.getPredefinedStyle("OUTDOORS");
            case MAP_DARK:
            case MAP_LIGHT:
            default: return Style.getPredefinedStyle("LIGHT");
        }

    }

    @Override
    public double getMaxZoomLevel() {
        return -1;
    }

    @Override
    public double getMinZoomLevel() {
        return -1;
    }
}
