/*
 * A mutable box with public fields that can be built from a string, from a center and radius, or
 * by widening another box. It is read back as corners, center, containment and area. Meter
 * distances become degree offsets through GeoUtils.MEAN_EARTH_RADIUS: a latitude offset is the
 * same everywhere, while a longitude offset grows as the cosine of the latitude shrinks.
 */
package com.fenvelin.libs.maps;

import java.io.Serializable;

/**
 * A geographic bounding box. x is the longitude, y the latitude, in degrees.
 * The string form (toString / parseBBOX) is "xmin,ymin,xmax,ymax", i.e. minLng,minLat,maxLng,maxLat.
 */
public class BBOX implements Serializable {

    private static final long serialVersionUID = 1L;

    public double xmin;
    public double xmax;
    public double ymin;
    public double ymax;

    public BBOX() {
    }

    /**
     * The arguments come in the order xmin, xmax, ymin, ymax, which is not the string order, so
     * parseBBOX reorders its values before calling this.
     */
    public BBOX(double xmin, double xmax, double ymin, double ymax) {
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
    }

    /**
     * Parses "xmin,ymin,xmax,ymax". Returns null for a null string or one that does not hold
     * four numbers.
     */
    public static BBOX parseBBOX(String bbox) {
        if (bbox == null) return null;
        // A wrong number of commas gives the wrong part count, so "1,2,3" yields three parts and
        // null. split also drops trailing empty parts, so "1,2,3,4," still counts as four.
        String[] parts = bbox.split(",");
        if (parts.length != 4) return null;
        try {
            // Spaces around each number are trimmed, so "1, 2, 3, 4" parses. Any part that is not
            // a number lands in the catch and returns null.
            double x1 = Double.parseDouble(parts[0].trim());
            double y1 = Double.parseDouble(parts[1].trim());
            double x2 = Double.parseDouble(parts[2].trim());
            double y2 = Double.parseDouble(parts[3].trim());
            return new BBOX(x1, x2, y1, y2);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The box around center reaching radiusInMeters to the north, south, east and west.
     */
    public static BBOX envelope(Location center, double radiusInMeters) {
        // dLat is the central angle in degrees; a radius equal to MEAN_EARTH_RADIUS would give
        // 180/π, about 57.3 degrees.
        double dLat = latitudeDegreesForMeters(radiusInMeters);
        // The offset is taken at the center's latitude; at 60 degrees the cosine is 0.5, so dLon
        // comes out twice dLat.
        double dLon = longitudeDegreesForMeters(radiusInMeters, center.getLatitude());
        return new BBOX(center.getLongitude() - dLon, center.getLongitude() + dLon,
                center.getLatitude() - dLat, center.getLatitude() + dLat);
    }

    /**
     * The box widened by meters on each side.
     */
    public static BBOX envelope(BBOX bbox, double meters) {
        double dLat = latitudeDegreesForMeters(meters);
        // The widest longitude span is at the latitude farthest from the equator.
        double lat = Math.max(Math.abs(bbox.ymin), Math.abs(bbox.ymax));
        double dLon = longitudeDegreesForMeters(meters, lat);
        return new BBOX(bbox.xmin - dLon, bbox.xmax + dLon, bbox.ymin - dLat, bbox.ymax + dLat);
    }

    public BBOX expandByMeters(double meters) {
        return envelope(this, meters);
    }

    private static double latitudeDegreesForMeters(double meters) {
        return Math.toDegrees(meters / GeoUtils.MEAN_EARTH_RADIUS);
    }

    private static double longitudeDegreesForMeters(double meters, double latitude) {
        double cos = Math.cos(Math.toRadians(latitude));
        // Near the poles the cosine reaches zero or, past 90 degrees, turns negative. The floor of
        // 1e-9 keeps the division finite and positive, which gives a very wide span instead.
        if (cos < 1e-9) cos = 1e-9;
        return Math.toDegrees(meters / (GeoUtils.MEAN_EARTH_RADIUS * cos));
    }

    public boolean contains(Location location) {
        // Points on the edges count as inside, and the longitude test expects xmin to be no
        // greater than xmax.
        return location.getLongitude() >= xmin && location.getLongitude() <= xmax
                && location.getLatitude() >= ymin && location.getLatitude() <= ymax;
    }

    public Location getCenter() {
        return new Location((ymin + ymax) / 2, (xmin + xmax) / 2);
    }

    public Location getLowerLeftCorner() {
        return new Location(ymin, xmin);
    }

    public Location getLowerRightCorner() {
        return new Location(ymin, xmax);
    }

    public Location getUpperLeftCorner() {
        return new Location(ymax, xmin);
    }

    public Location getUpperRightCorner() {
        return new Location(ymax, xmax);
    }

    /**
     * Area in square kilometres: east-west width at the centre latitude times north-south height.
     */
    public double getAreaKm2() {
        double lat = (ymin + ymax) / 2;
        double lon = (xmin + xmax) / 2;
        // Width is measured along the center latitude and height along the center longitude; each
        // is divided by 1000 before the two are multiplied.
        double width = GeoUtils.distanceBetween(lat, xmin, lat, xmax) / 1000.0;
        double height = GeoUtils.distanceBetween(ymin, lon, ymax, lon) / 1000.0;
        return width * height;
    }

    @Override
    public String toString() {
        // This is the order parseBBOX reads, and Double.toString round-trips exactly, so a printed
        // box parses back into equal fields.
        return xmin + "," + ymin + "," + xmax + "," + ymax;
    }
}
