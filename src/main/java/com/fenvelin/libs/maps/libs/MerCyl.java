/*
 * Spherical Mercator projection between GeoUnit coordinates and pixels at a zoom level, with 256
 * << level pixels across the world. A single shared instance is kept, and setLevel recomputes the
 * scale factors only when the level changes.
 */
package com.fenvelin.libs.maps.libs;

import android.graphics.Point;

import static java.lang.StrictMath.PI;

public class MerCyl {
    public int Level = -1;
    private static MerCyl instance;
    int demi;
    double radToPixel;
    double PixelSize;
    double halfPi = PI / 2;
    double quarterPi = PI / 4;

    public MerCyl(int level) {
        setLevel(level);
    }

    public static MerCyl getInstance(int level)
    {
        if (instance == null)
            instance = new MerCyl(level);
        else
            instance.setLevel(level);
        return instance;
    }

    public void setLevel(int level)
    {
        // Skips recomputing when the level is unchanged.
        if (this.Level != level)
        {
            this.Level = level;
            // Half the world width: level 0 gives 128 of 256 pixels, and level 3 gives 1024.
            demi = 128 << Level;
            radToPixel = demi / PI;
            // Metres per pixel at the equator on a sphere of radius 6378137.
            PixelSize = 6378137.0 / radToPixel;
        }
    }

    public Point GeoPix(GeoUnit geo) // x: Longitude, y: Latitude
    {
        // Shifting the 2^32-per-turn longitude right by 24 - Level leaves 2^(8+Level) per turn;
        // adding demi moves 0° to the centre.
        int x = (geo.Longitude >> (24 - Level)) + demi;
        int y = demi - (int )(radToPixel * StrictMath.log(StrictMath.tan(quarterPi + geo.getLatRad() * 0.5)));
        return new Point(x, y) ;
    }

    public GeoUnit PixGeo(Point p) // x: Longitude, y: Latitude
    {
        // x: longitude ; y: latitude
        int Longitude = (p.x - demi) << (24 - Level);
        // Inverse Mercator: the pixel offset from centre gives latitude in radians, then R2U gives
        // fixed-point units.
        int Lat128 = (int)((StrictMath.atan(StrictMath.exp((demi - p.y) / radToPixel)) * 2 - halfPi) * GeoUnit.R2U);
        return new GeoUnit(Lat128, Longitude);
    }

    public double[] GetPixMtr()
    {
        return new double[] {PixelSize, -PixelSize, -demi * PixelSize, demi * PixelSize};
    }

    public static Point PixTile(Point p) {
        // Shifting by 8 divides by 256, the tile size in pixels.
        return new Point(p.x >> 8, p.y >> 8) ;
    }
}
