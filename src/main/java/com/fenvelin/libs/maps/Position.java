package com.fenvelin.libs.maps;

/**
 * Represents the position (lat/lon) of a point on a perfect sphere.
 */
public class Position {
    
    /**
     * Create a new lat/lon object from geometric values in degrees.
     *
     * @param lat the latitude value in degrees
     * @param lon the longitude value in degrees
     */
    public static Position fromDegrees(double lat, double lon) {
        return new Position(
                Angle.fromDegrees(lat),
                Angle.fromDegrees(lon));
    }
    
    /**
     * Create a new lat/lon object from geometric values in radians.
     *
     * @param lat the latitude value in radians
     * @param lon the longitude value in radians
     */
    public static Position fromRadians(double lat, double lon) {
        return new Position(
                Angle.fromRadians(lat),
                Angle.fromRadians(lon));
    }
    
    /**
     * Create a new lat/lon object from values defined by angles.
     *
     * @param lat the latitude value defined by an angle
     * @param lon the longitude value defined by an angle
     */
    public static Position fromAngles(Angle lat, Angle lon) {
        return new Position(lat, lon);
    }
    
    /**
     * Construct a lat/lon position from latitude and longitude values expressed as {@link
     * Angle} objects.
     *
     * @param lat the latitude value defined by an angle
     * @param lon the longitude value defined by an angle
     */
    private Position(Angle lat, Angle lon) {
        this.lat = lat;
        this.lon = lon;
    }
    
    public final Angle lat;
    public final Angle lon;
    
    /**
     * Central angle in radians between this position and the given one.
     */
    public double arcTo(Position position) {
        // Spherical law of cosines: cos c = sin φ1·sin φ2 + cos φ1·cos φ2·cos Δλ.
        double aSin1 = this.lat.sin * position.lat.sin;
        double aCos1Cos2Dlon = this.lat.cos * position.lat.cos * StrictMath.cos(this.lon.rad - position.lon.rad);
        double t = aSin1 + aCos1Cos2Dlon;
        // Rounding can push t just past ±1, which would make acos return NaN.
        if (t > 1)
            t = 1;
        else if (t < -1)
            t = -1;
        return StrictMath.acos(t);
    }
    
    /**
     * The interpolated location between two positions along the great circle. If the two positions refer
     * to the exactly same location, the first position is returned. Otherwise, the interpolated position is computed -
     * beginning with first to second position.
     *
     * @param amount a value between 0.0 and 1.0
     * @param p1     the first position
     * @param p2     the second position
     *
     * @return the interpolated position between the given positions, always in the range -180° to +180°
     */
    public static Position interpolate(double amount, Position p1, Position p2) {
        // Exact equality only. Nearly coincident points still go on, and a tiny ad can make a and
        // b underflow to zero.
        if ((p1.lat.rad == p2.lat.rad) && (p1.lon.rad == p2.lon.rad))
            return p1;

        // Haversine term: (1 − cos Δ)/2 equals sin²(Δ/2).
        double linearDistance = ((1 - StrictMath.cos(p2.lat.rad - p1.lat.rad))
                + (1 - StrictMath.cos(p2.lon.rad - p1.lon.rad)) * p1.lat.cos * p2.lat.cos) * 0.5;
        double ad = 2 * StrictMath.atan2(StrictMath.sqrt(linearDistance), StrictMath.sqrt(1 - linearDistance));

        // Slerp weights. At amount 0, a = sin(ad) and b = 0, which gives p1. The missing 1/sin(ad)
        // factor cancels in the atan2 calls below.
        double a = StrictMath.sin((1 - amount) * ad);
        double b = StrictMath.sin(amount * ad);
        
        double x = a * p1.lat.cos * p1.lon.cos + b * p2.lat.cos * p2.lon.cos;
        double y = a * p1.lat.cos * p1.lon.sin + b * p2.lat.cos * p2.lon.sin;
        double z = a * p1.lat.sin + b * p2.lat.sin;
    
        double lat = StrictMath.atan2(z, StrictMath.sqrt(x * x + y * y));
        double lon = StrictMath.atan2(y, x);
    
        return fromRadians(lat, lon);
    }

}
