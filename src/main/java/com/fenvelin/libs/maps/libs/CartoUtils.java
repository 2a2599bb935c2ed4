/*
 * Converts between latitude/longitude pairs in degrees and pixel coordinates at a zoom level
 * through the shared MerCyl projection. Both arrays keep latitude at index 0.
 */
package com.fenvelin.libs.maps.libs;

import android.graphics.Point;

public class CartoUtils {

    public static int[] LatLngToPixel(double[] latLng, int zoom)
    {
        int[] result = new int[2];

        // getInstance resets the shared projection to this zoom, so calls for different zooms
        // change it for every user.
        MerCyl mc = MerCyl.getInstance(zoom);
        GeoUnit gu = new GeoUnit();

        gu.setLonDeg(latLng[1]);// Long
        gu.setLatDeg(latLng[0]); // Lat
        Point pixel = mc.GeoPix(gu);

        result[0] = pixel.x;
        result[1] = pixel.y;
        return result;

    }
    /**
     * Returns latitude and longitude
     */
    public static double[] PixelToLatLng(int[] pixel, int zoom)
    {
        MerCyl mc = MerCyl.getInstance(zoom);
        Point p = new Point();

        p.x = pixel[0];// x
        p.y = pixel[1];// y
        GeoUnit gu = mc.PixGeo(p);

        return new double[] {gu.getLatDeg(), gu.getLonDeg()};
    }

}
