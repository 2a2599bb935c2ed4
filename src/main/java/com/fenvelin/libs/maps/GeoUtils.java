/*
 * Works out geometry on a sphere of mean Earth radius, in degrees or radians as each method name
 * says. Distances come from the spherical law of cosines on the central angle, scaled by the
 * radius. Line lengths sum those distances over consecutive vertices. The vector helpers turn
 * lat/lon into unit vectors and back, and build the pole of a great circle with a normalized cross
 * product. They use that pole to find the latitude extremes an arc reaches, to project a point
 * onto an arc and to interpolate along it.
 */
package com.fenvelin.libs.maps;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

public class GeoUtils {

    // The mean Earth radius (in meters).
    public static final double MEAN_EARTH_RADIUS = 6371008.8;

    /**
     * Returns the length of the given LineString, in meters.
     */
    public static double computeLengthInMeters(LineString string) {
        // Coordinate.y is passed as latitude and x as longitude; an empty or one-point line skips
        // the loop and has length 0.
        Coordinate[] coordinates = string.getCoordinates();
        double length = 0.0;
        if (coordinates.length > 0) {
            Coordinate coordinate0 = coordinates[0];
            // Each segment adds the float distance from the previous vertex, which then moves
            // forward, and the sum is kept in double.
            for (int i = 1; i < coordinates.length; ++i) {
                Coordinate coordinate = coordinates[i];
                length += distanceBetween(coordinate0.y, coordinate0.x, coordinate.y, coordinate.x);
                coordinate0 = coordinate;
            }
        }
        return length;
    }

    public static double arcSphericalLawOfCosines(final double from_lat, final double from_lon,
                                                  final double to_lat, final double to_lon) {
        // Get the latitude and longitude angles.
        final double from_lat_radians = StrictMath.toRadians(from_lat);
        final double to_lat_radians = StrictMath.toRadians(to_lat);

        final double sdLat = StrictMath.sin(from_lat_radians);
        final double slDLat = StrictMath.sin(to_lat_radians);

        final double cdLat = StrictMath.cos(from_lat_radians);
        final double clDLat = StrictMath.cos(to_lat_radians);
        // Only the longitude difference is used, and cosine is even, so the order of the two
        // longitudes does not matter.
        final double cLon = StrictMath.cos(StrictMath.toRadians(from_lon - to_lon));

        // Get the cos_value. This should be a value indicating the cosine
        // difference between the two latlngs. Usually this is a value between
        // 1 and -1. However, sometimes due to rounding errors this value can
        // be > 1 or < -1. This may cause NaN to be returned by the acos
        // function.
        double cos_value = sdLat * slDLat + cdLat * clDLat * cLon;

        // Some rounding error may occur resulting in the value being < than
        // -1 or > 1. In this case clamp it to be between -1 and 1.
        if (cos_value > 1) {
            cos_value = 1;
        } else if (cos_value < -1) {
            cos_value = -1;
        }

        // Central angle in radians, in [0, π]; two equator points 90° apart give cos_value 0 and
        // an angle of π/2.
        return StrictMath.acos(cos_value);
    }

    /**
     * @return The spherical geometry distance in meters between the two LatLng
     * values, or 0 if it cannot be computed.
     */
    public static float distanceBetween(final double from_lat, final double from_lon,
                                        final double to_lat, final double to_lon) {
        final double arcSpherical = arcSphericalLawOfCosines(from_lat, from_lon, to_lat, to_lon);
        // Arc times radius; for the quarter-equator example, π/2 × 6371008.8 ≈ 10007557 m.
        float distance = (float) (arcSpherical * MEAN_EARTH_RADIUS);
        // NaN or infinite results, including a finite double that overflows the float cast, are
        // returned as 0, so the value is always finite.
        if (Float.isNaN(distance) || Float.isInfinite(distance)) distance = 0f;
        return distance;
    }

    public static double distanceBetweenAccurate(final double from_lat, final double from_lon,
                                                 final double to_lat, final double to_lon) {
        final double arcSpherical = arcSphericalLawOfCosines(from_lat, from_lon, to_lat, to_lon);
        // Same computation as distanceBetween, but kept in double instead of being rounded to
        // float.
        double distance = arcSpherical * MEAN_EARTH_RADIUS;
        if (Double.isNaN(distance) || Double.isInfinite(distance)) distance = 0f;
        return distance;
    }

    public static double bearingInDeg(final double from_lat, final double from_lon,
                                      final double to_lat, final double to_lon) {
        // Converts to radians, delegates, and converts back, giving a value in [-180, 180] where 0
        // is north and 90 is east.
        return StrictMath.toDegrees(
                bearingInRad(
                        StrictMath.toRadians(from_lat),
                        StrictMath.toRadians(from_lon),
                        StrictMath.toRadians(to_lat),
                        StrictMath.toRadians(to_lon)));
    }

    public static double bearingInRad(final double from_lat, final double from_lon,
                                      final double to_lat, final double to_lon) {
        // Initial bearing of the great circle from the first point to the second, in radians; from
        // (0, 0) to (0, 0.1) it gives atan2(sin 0.1, 0) = π/2, due east.
        final double sinDLon = StrictMath.sin(to_lon - from_lon);
        final double cosLat2 = StrictMath.cos(to_lat);
        final double cosLat1 = StrictMath.cos(from_lat);
        final double sinLat2 = StrictMath.sin(to_lat);
        final double sinLat1 = StrictMath.sin(from_lat);
        final double cosDLon = StrictMath.cos(to_lon - from_lon);
        return StrictMath.atan2(sinDLon * cosLat2, cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDLon);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Calculations for extending, simplifying, or ... polylines
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static double[] toXYZ(final double latitudeInDeg, final double longitudeInDeg) {
        return toXYZ(new double[3], latitudeInDeg, longitudeInDeg);
    }

    public static double[] toXYZ(final double[] result,
                                  final double latitudeInDeg, final double longitudeInDeg) {
        final double latitudeInRad = StrictMath.toRadians(latitudeInDeg);
        final double longitudeInRad = StrictMath.toRadians(longitudeInDeg);
        final double cosLatitudeInRad = StrictMath.cos(latitudeInRad);
        // Unit vector where x points to (0°, 0°), y to (0°, 90°) and z to the north pole; (0°,
        // 90°) gives (0, 1, 0) up to rounding.
        result[0] = cosLatitudeInRad * StrictMath.cos(longitudeInRad);
        result[1] = cosLatitudeInRad * StrictMath.sin(longitudeInRad);
        result[2] = StrictMath.sin(latitudeInRad);
        return result;
    }

    public static double[] toLatLonDeg(final double[] result, final double[] xyz) {
        return toLatLonDeg(result, xyz[0], xyz[1], xyz[2]);
    }

    public static double[] toLatLonDeg(final double[] result,
                                       final double x, final double y, final double z) {
        // Inverse of toXYZ: asin of z gives latitude and atan2(y, x) gives longitude; z must lie
        // in [-1, 1], and the latitude is exact only for a unit vector.
        result[0] = StrictMath.toDegrees(StrictMath.asin(z));
        result[1] = StrictMath.toDegrees(StrictMath.atan2(y, x));
        return result;
    }

    public static double[] toLatLonRad(final double[] result,
                                       final double x, final double y, final double z) {
        result[0] = StrictMath.asin(z);
        result[1] = StrictMath.atan2(y, x);
        return result;
    }

    public static double[] toLatLonRad(final double[] result, final double[] xyz) {
        return toLatLonRad(result, xyz[0], xyz[1], xyz[2]);
    }

    public static final double dot3(final double[] v1, final double[] v2) {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
    }

    public static final double[] cross3(final double[] result,
                                         final double[] v0, final double[] v1) {
        // Right-handed cross product v0 × v1. Result must be a separate array, because earlier
        // components are written before later ones read v0 and v1.
        result[0] = v0[1] * v1[2] - v0[2] * v1[1];
        result[1] = v0[2] * v1[0] - v0[0] * v1[2];
        result[2] = v0[0] * v1[1] - v0[1] * v1[0];
        return result;
    }

    private static final double[] normalize3(final double[] result) {
        // Scales in place to unit length; a zero vector gives an infinite factor and NaN
        // components.
        final double d = 1. / StrictMath.sqrt(dot3(result, result));
        result[0] *= d;
        result[1] *= d;
        result[2] *= d;
        return result;
    }

    public static double[] toPlane(final double latitudeInDeg0, final double longitudeInDeg0,
                                    final double latitudeInDeg1, final double longitudeInDeg1) {
        return toPlane(toXYZ(latitudeInDeg0, longitudeInDeg0), toXYZ(latitudeInDeg1, longitudeInDeg1));
    }

    public static double[] toPlane(final double[] from, final double[] to) {
        // The normalized cross product is the pole of the great circle through both points. It
        // flips if the points are swapped, and is a zero vector for identical or antipodal points.
        final double[] p = cross3(new double[3], from, to);
        return normalize3(p);
    }

    public static double[] toNorthernDeg(double latitudeInDeg0, double longitudeInDeg0,
                                                              double latitudeInDeg1, double longitudeInDeg1) {
        return toNorthernDeg(toPlane(latitudeInDeg0, longitudeInDeg0, latitudeInDeg1, longitudeInDeg1));
    }

    public static double[] toSouthernDeg(double latitudeInDeg0, double longitudeInDeg0,
                                                                  double latitudeInDeg1, double longitudeInDeg1) {
        return toSouthernDeg(toPlane(latitudeInDeg0, longitudeInDeg0, latitudeInDeg1, longitudeInDeg1));
    }

    public static double[] toNorthernDeg(final double[] pole) {
        return toNorthernDeg(new double[2], pole);
    }

    public static double[] toSouthernDeg(final double[] pole) {
        final double[] s = toNorthernDeg(new double[2], pole);
        // The southernmost point is the antipode of the northernmost one: latitude is negated and
        // longitude shifted by 180° while staying within [-180, 180].
        s[0] = -s[0];
        s[1] += s[1] < 0 ? 180 : -180;
        return s;
    }

    public static double[] toNorthernDeg(final double[] result, final double[] pole) {
        double x = pole[0];
        double y = pole[1];
        double z = pole[2];
        // The pole is moved into the northern hemisphere, so both orientations of the same circle
        // give the same extreme.
        if (z < 0) {
            x = -x;
            y = -y;
            z = -z;
        }
        // The circle's highest latitude is 90° minus the pole's latitude; a pole with z = 0.5
        // (30°) gives 60°.
        result[0] = StrictMath.toDegrees(Math.PI / 2 - StrictMath.asin(z));
        // The negated components give the pole's longitude plus 180°, where that highest point
        // lies, wrapped into [-180, 180].
        result[1] = StrictMath.toDegrees(StrictMath.atan2(-y, -x));
        return result;
    }

    public static double[] getExactBounds(double[] result,
                                          double latitudeInDeg0, double longitudeInDeg0,
                                          double latitudeInDeg1, double longitudeInDeg1) {
        // Fills result with {minLat, maxLat, minLon, maxLon} of the arc in degrees; the longitude
        // bounds are just the min and max of the two inputs.
        double minLon = StrictMath.min(longitudeInDeg0, longitudeInDeg1);
        double maxLon = StrictMath.max(longitudeInDeg0, longitudeInDeg1);

        // A meridian arc reaches no latitude beyond its endpoints, so when the longitudes are
        // within 1e-5 degrees the endpoints bound it and no pole is computed.
        if (maxLon - minLon <= 1e-5) {
            result[0] = StrictMath.min(latitudeInDeg0, latitudeInDeg1);
            result[1] = StrictMath.max(latitudeInDeg0, latitudeInDeg1);
        } else {
            final double[] pole = toPlane(latitudeInDeg0, longitudeInDeg0, latitudeInDeg1, longitudeInDeg1);

            // With both endpoints north, the maximum rises to the circle's northernmost latitude
            // only when that point's longitude lies between the endpoints. For example, (45°, 0°)
            // to (45°, 90°) gives a pole near (-0.577, -0.577, 0.577), a top point near (54.74°,
            // 45°) and bounds {45, 54.74, 0, 90}.
            if (latitudeInDeg0 >= 0 && latitudeInDeg1 >= 0) {
                final double[] north = toNorthernDeg(pole);
                result[0] = StrictMath.min(latitudeInDeg0, latitudeInDeg1);
                result[1] = StrictMath.max(latitudeInDeg0, latitudeInDeg1);
                if (minLon <= north[1] && north[1] <= maxLon) {
                    result[1] = StrictMath.max(north[0], result[1]);
                }
            } else if (latitudeInDeg0 <= 0 && latitudeInDeg1 <= 0) {
                // This mirrors the northern case, lowering the minimum to the southernmost
                // latitude when it lies within the longitude range.
                final double[] south = toSouthernDeg(pole);
                result[0] = StrictMath.min(latitudeInDeg0, latitudeInDeg1);
                result[1] = StrictMath.max(latitudeInDeg0, latitudeInDeg1);
                if (minLon <= south[1] && south[1] <= maxLon) {
                    result[0] = StrictMath.min(south[0], result[0]);
                }
            } else {
                // With endpoints on opposite sides, the north extreme is tried first, and the
                // south one only when the north one falls outside the longitude range.
                final double[] north = toNorthernDeg(pole);
                final double[] south = toSouthernDeg(pole);
                if (minLon <= north[1] && north[1] <= maxLon) {
                    result[0] = StrictMath.min(latitudeInDeg0, latitudeInDeg1);
                    result[1] = StrictMath.max(north[0], StrictMath.max(latitudeInDeg0, latitudeInDeg1));
                } else {
                    result[0] = StrictMath.min(latitudeInDeg0, latitudeInDeg1);
                    result[1] = StrictMath.max(latitudeInDeg0, latitudeInDeg1);
                    if (minLon <= south[1] && south[1] <= maxLon) {
                        result[0] = StrictMath.min(south[0], result[0]);
                    }
                }
            }
        }
        result[2] = minLon;
        result[3] = maxLon;
        return result;
    }

    public static double[] projectOnPlane(double[] plane, double[] W) {
        // Subtracts W's component along the plane's normal, which must be unit length for an exact
        // projection.
        final double vz = dot3(plane, W);
        return new double[] {
                +W[0] - vz * plane[0],
                +W[1] - vz * plane[1],
                +W[2] - vz * plane[2]
        };
    }

    public static double[] projectOnArcXYZ(double[] pole, double[] W) {
        final double[] UxW = projectOnPlane(pole, W);
        // Normalizing the projection gives the point of the great circle nearest to W, as a unit
        // vector.
        return normalize3(UxW);
    }

    public static double[] projectOnArcDeg(double[] pole, double[] W) {
        final double[] UxW = projectOnArcXYZ(pole, W);
        return toLatLonDeg(new double[2], UxW);
    }

    public static double[] projectOnArcDeg(double[] U, double[] V, double[] W) {
        // Projects W onto the whole great circle through U and V; the result is not clamped to the
        // segment between them.
        return projectOnArcDeg(toPlane(U, V), W);
    }

    public static double[] projectOnArcDeg(double latUinDeg, double lonUinDeg,
                                           double latVinDeg, double lonVinDeg,
                                           double latWinDeg, double lonWinDeg) {
        return projectOnArcDeg(toXYZ(latUinDeg, lonUinDeg),
                toXYZ(latVinDeg, lonVinDeg),
                toXYZ(latWinDeg, lonWinDeg));
    }

    public static double alphaInRad3(double[] U, double[] V) {
        final double tps = dot3(U, V);
        return 0;
    }

    /**
     * The inputs are converted from degrees, but the result is left in radians.
     */
    public static void interpolateInDeg(double[] result,
                                        double t, double latAinDeg, double lonAinDeg, double latBinDeg, double lonBinDeg) {
        interpolateInRad(result, t, StrictMath.toRadians(latAinDeg), StrictMath.toRadians(lonAinDeg), StrictMath.toRadians(latBinDeg), StrictMath.toRadians(lonBinDeg));
    }

    public static void interpolateInRad(double[] result,
                                        double t, double latA, double lonA, double latB, double lonB) {
        final double cosLatA = StrictMath.cos(latA);
        final double cosLatB = StrictMath.cos(latB);

        // haversine of the angular distance between A and B
        final double c = ((1. - StrictMath.cos(latB - latA)) + (1. - StrictMath.cos(lonB - lonA)) * cosLatA * cosLatB) * 0.5;
        // Turns the haversine value c into the central angle d as 2·atan2(√c, √(1−c)).
        final double d = 2. * StrictMath.atan2(StrictMath.sqrt(c), StrictMath.sqrt(1. - c));

        // Weights sin((1−t)d) and sin(td) blend the two unit vectors. They are not divided by sin
        // d, which leaves the atan2 angles unchanged. t = 0 gives A, t = 1 gives B and t = 0.5 the
        // great-circle midpoint.
        final double m = StrictMath.sin((1- t) * d);
        final double n = StrictMath.sin(   t   * d);
        final double x = m * cosLatA * StrictMath.cos(lonA) + n * cosLatB * StrictMath.cos(lonB);
        final double y = m * cosLatA * StrictMath.sin(lonA) + n * cosLatB * StrictMath.sin(lonB);

        // Latitude comes from z against the horizontal length √(x² + y²), and longitude from y
        // against x.
        result[0] = StrictMath.atan2(m * StrictMath.sin(latA) + n * StrictMath.sin(latB), StrictMath.sqrt(x * x + y * y)); // latitude
        result[1] = StrictMath.atan2(y, x); // longitude
    }
}
