/*
 * Converts between the library's own GLatLng and BBOX types and MapLibre's LatLng and
 * LatLngBounds. Coordinates are copied field by field, with x as longitude and y as latitude.
 */
package com.fenvelin.libs.maps.impl.mapbox.util;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public class MapboxConverter {

    public static LatLng LatLngFromGLatLng(GLatLng g) {
        LatLng ret = new LatLng(g.getLatitude(), g.getLongitude());
        return ret;
    }

    public static GLatLng GLatLngFromLatLng(LatLng m) {
        GLatLng ret = new GLatLng(m.getLatitude(), m.getLongitude());
        return ret;
    }

    public static LatLngBounds LatLngBoundsFromBBOX(BBOX bbox) {
        // MapLibre's LatLngBounds.from takes north, east, south and west, in that order. So ymax
        // is the northern latitude, xmax the eastern longitude, ymin the southern latitude and
        // xmin the western longitude.
        return LatLngBounds.from(bbox.ymax, bbox.xmax, bbox.ymin, bbox.xmin);
    }

    /**
     * Reads the corners back the other way: the south-west corner gives xmin and ymin, and the
     * north-east corner gives xmax and ymax.
     */
    public static BBOX BBOXFromLatLngBounds(LatLngBounds latLngBounds) {
        final LatLng sw = latLngBounds.getSouthWest();
        final LatLng ne = latLngBounds.getNorthEast();
        final double xmin = sw.getLongitude();
        final double xmax = ne.getLongitude();
        final double ymin = sw.getLatitude();
        final double ymax = ne.getLatitude();

        return new BBOX(xmin, xmax, ymin, ymax);
    }

    /**
     * Returns a new list in the same order as the input. A null list or a null element throws.
     */
    public static List<LatLng> LatLngsFromGLatLngs(List<GLatLng> poly) {
        List<LatLng> ret = new ArrayList<>();
        for(GLatLng glatlng : poly) {
            ret.add(MapboxConverter.LatLngFromGLatLng(glatlng));
        }
        return ret;
    }
}
