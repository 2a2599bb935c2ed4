/*
 * Fixed-point geographic coordinate where a full 360° turn spans 2^32 integer units, with
 * conversions to and from degrees and radians.
 */
package com.fenvelin.libs.maps.libs;

import static java.lang.StrictMath.PI;

public class GeoUnit {
    public int Latitude; // North/South parallel
    public int Longitude; // East/West meridian
    public static final double QRadian = PI / 4;
    public static final double D2R = PI / 180.0;
    public static final double R2D = 180 / PI;
    /**
     * Unit factors: D2U = 2^32 / 360, so 1° is about 11930465 units and 90° is exactly 2^30.
     */
    public static final double R2U = 65536.0 * 65536.0 * 0.5 / PI;
    public static final double U2R = 2 * PI / (65536.0 * 65536.0);
    public static final double D2U = 65536.0 * 65536.0 / 360.0;
    public static final double U2D = 360.0 / (65536.0 * 65536.0);

    /**
     * QRadian, QUnit, QDegree, QMinute and QDeg7 each express 45° in a different unit; QUnit =
     * 2^29 is 45° in fixed-point units.
     */
    public static final int QUnit = 1 << (30 - 1);
    public static final int QCm = 500000000;
    public static final int QDegree = 45;
    public static final int QMinute = QDegree * 60;
    public static final int QDeg7 = QDegree * 10000000;

    public GeoUnit() {

    }
    public GeoUnit(int lat, int lon)
    {
        Latitude = lat;
        Longitude = lon;
    }
    // latitude en degree
    public double getLatDeg() {
        return (Latitude * U2D);
    }
    public void setLatDeg(double v) {
        // Rounds to the nearest unit; 180° gives 2^31, which the int cast wraps to
        // Integer.MIN_VALUE, read back as -180°, the same meridian.
        Latitude = (int ) StrictMath.round(v *D2U);
    }
    // Longitude en degree
    public double getLonDeg() {
        return (Longitude * U2D);
    }
    public void setLonDeg(double v) {
        Longitude = (int ) StrictMath.round(v * D2U);
    }
    // latitude en radiant
    public double getLatRad() {
        return (Latitude * U2R);
    }
    public void setLatRad(double v) {
        // R2U = 2^31 / π, so π/2 radians maps to 2^30, the same value that 90° gives.
        Latitude = (int ) StrictMath.round(v * R2U);
    }
    // Longitude en radiant
    public double getLonRad() {
        return (Longitude * U2R);
    }
    public void setLonRad(double v) {
        Longitude = (int ) StrictMath.round(v *R2U);
    }
}
