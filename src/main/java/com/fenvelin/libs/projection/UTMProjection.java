package com.fenvelin.libs.projection;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.UTMCoordinate;

/**
 * Universal Transverse Mercator on the WGS84 ellipsoid: geographic coordinates to UTM (zone, band,
 * easting, northing) and back (series of Snyder, "Map Projections - A Working Manual", USGS 1987).
 */
public class UTMProjection {

    private static final double A = 6378137.0;                  // semi-major axis
    private static final double F = 1 / 298.257223563;          // flattening
    private static final double E2 = F * (2 - F);               // first eccentricity squared
    private static final double EP2 = E2 / (1 - E2);            // second eccentricity squared
    private static final double K0 = 0.9996;                    // scale on the central meridian
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    /**
     * @param location geographic coordinates (degrees), latitude from -80 to 84
     * @param zoom     not used
     * @return the UTM coordinate (meters) in the location's zone
     * @throws IllegalStateException when the latitude is out of the UTM range
     */
    public UTMCoordinate unproject(Location location, int zoom) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        String band = UTMCoordinate.getBand(latitude);
        int zone = UTMCoordinate.getZone(band, longitude);
        boolean inSouth = latitude < 0;

        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double lambda0 = Math.toRadians(centralMeridian(zone));

        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = Math.tan(phi);

        double n = A / Math.sqrt(1 - E2 * sinPhi * sinPhi);
        double t = tanPhi * tanPhi;
        double c = EP2 * cosPhi * cosPhi;
        double a = cosPhi * (lambda - lambda0);
        double m = meridianArc(phi);

        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
        double northing = K0 * (m + n * tanPhi * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        if (inSouth) {
            northing += FALSE_NORTHING_SOUTH;
        }
        return new UTMCoordinate(easting, northing, zone, band, inSouth);
    }

    /**
     * @param coordinate a UTM coordinate (meters) with its zone and hemisphere
     * @param zoom       not used
     * @return the geographic coordinates (degrees)
     */
    public Location project(UTMCoordinate coordinate, int zoom) {
        double x = coordinate.x - FALSE_EASTING;
        double y = coordinate.inSouth ? coordinate.y - FALSE_NORTHING_SOUTH : coordinate.y;
        double lambda0 = Math.toRadians(centralMeridian(coordinate.zone));

        double m = y / K0;
        double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu
                + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);
        double tanPhi1 = Math.tan(phi1);
        double c1 = EP2 * cosPhi1 * cosPhi1;
        double t1 = tanPhi1 * tanPhi1;
        double n1 = A / Math.sqrt(1 - E2 * sinPhi1 * sinPhi1);
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sinPhi1 * sinPhi1, 1.5);
        double d = x / (n1 * K0);

        double phi = phi1 - (n1 * tanPhi1 / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lambda = lambda0 + (d
                - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cosPhi1;

        return new Location(Math.toDegrees(phi), Math.toDegrees(lambda));
    }

    /**
     * @return the longitude (degrees) of the central meridian of the zone (1 to 60).
     */
    private static double centralMeridian(int zone) {
        return (zone - 1) * 6 - 180 + 3;
    }

    /**
     * @return the length (meters) of the meridian arc from the equator to the latitude (radians).
     */
    private static double meridianArc(double phi) {
        double e4 = E2 * E2;
        double e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }
}
