/*
 * Static Web Mercator helpers: converting projected x/y to degrees and converting between degrees
 * and tile indices at a zoom level. Tile counts per axis are 2^zoom, with tile y counted downward
 * from the north.
 */
package com.fenvelin.libs.maps.libs;

import static java.lang.StrictMath.PI;
import static java.lang.StrictMath.atan;
import static java.lang.StrictMath.cos;
import static java.lang.StrictMath.exp;
import static java.lang.StrictMath.floor;
import static java.lang.StrictMath.log;
import static java.lang.StrictMath.max;
import static java.lang.StrictMath.min;
import static java.lang.StrictMath.pow;
import static java.lang.StrictMath.tan;
import static java.lang.StrictMath.toRadians;

public class MercatorUtils {

    public static double[] GoogleCoordinatesToLatLng(int[] p) {
        int x = p[0];
        int y = p[1];
        double[] latLon = new double[2];
        latLon[0] = (2 * atan(exp(y / 20037508.342789244 * 180.0 * PI / 180.0)) - PI / 2) * (180 / PI); // lat en degree
        // x of 20037508.342789244 maps to 180° longitude, and negative x to west.
        latLon[1] = x / 20037508.342789244 * 180.0; // lon en degree
        return latLon;
    }

    private static double bound(double value, double opt_min, double opt_max) {
        return min(max(value, opt_min), opt_max);
    }

    public static double longitudeFromTile(int x, int zoom) {
        // Example: x = 1 at zoom 1 gives 1/2 * 360 - 180 = 0°.
        return (x / pow(2, zoom)) * 360 - 180;
    }

    public static double latitudeFromTile(int y, int zoom) {
        double n = PI - 2 * PI * y / pow(2, zoom);
        // 0.5 * (e^n - e^-n) is sinh(n); y = 0 gives the northern edge, and at zoom 1, y = 1 gives
        // 0°.
        return 180 / PI * atan(0.5 * (exp(n) - exp(-n)));
    }

    public static int tileXFromLongitude(double longitude, int zoom) {
        // Example: longitude 0 at zoom 1 gives floor(0.5 * 2) = 1.
        return (int )floor((longitude + 180) / 360 * (1 << zoom));
    }

    public static int tileYFromLatitude(double latitude, int zoom) {
        // Latitude 0 gives floor(0.5 * 2^zoom), the tile just south of the equator.
        return (int )floor((1 - (log(tan(toRadians(latitude)) + 1 / cos(toRadians(latitude)))) / PI) / 2 *
                (1 << zoom));
    }


}
