package com.fenvelin.libs.projection;

import com.fenvelin.libs.graphics.PointF;
import com.fenvelin.libs.maps.Location;

/**
 * Spherical ("web") Mercator, EPSG:3857: geographic coordinates to meters on the plane and back.
 */
public class WebMercatorProjection {

    /** Radius of the sphere (WGS84 semi-major axis), in meters. */
    private static final double EARTH_RADIUS = 6378137.0;
    /** Latitude limit of the projection (the world is then a square). */
    private static final double MAX_LATITUDE = 85.0511287798;

    /**
     * @param location geographic coordinates (degrees)
     * @param zoom     not used: the planar coordinates are meters, the same at every zoom
     * @return x (easting) and y (northing) in meters
     */
    public PointF unproject(Location location, int zoom) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.getLatitude()));
        double x = EARTH_RADIUS * Math.toRadians(location.getLongitude());
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return new PointF(x, y);
    }
}
