/*
 * Holds a geographic position in decimal degrees with an optional elevation and a timestamp. It
 * converts the position to JTS points, GeoJSON features and integer microdegrees. Elevation uses
 * -9999 as its unknown marker, which getPoint and the Point constructor translate to and from a
 * missing Z. Instances can be changed through setters, and equality and hashing look only at
 * latitude and longitude.
 */
package com.fenvelin.libs.maps;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import org.geojson.Feature;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location implements Serializable, Cloneable {
    public static final float UNKNOWN_ELEVATION = -9999;

    private static final long serialVersionUID = -6689455374405295972L;

    double mLatitude = 0;
    double mLongitude = 0;
    /**
     * Defaults to the unknown marker, so constructors that take no elevation leave it unknown.
     */
    float elevation = Location.UNKNOWN_ELEVATION;
    long time = 0;

    public Location(Location location) {
        this(location.mLatitude, location.mLongitude, location.elevation, location.time);
    }

    public Location(Point point) {
        Coordinate coordinate = point.getCoordinate();
        mLatitude = coordinate.y;
        mLongitude = coordinate.x;
        // A JTS point without Z has NaN there, and in that case the elevation stays at the unknown
        // marker.
        if (!Double.isNaN(coordinate.z)) {
            elevation = (float) coordinate.z;
        }
    }


    public Location(double latitude, double longitude) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public Location(double latitude, double longitude, float elevation) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.elevation = elevation;
    }

    public Location() {
    }

    public Location(int latitude, int longitude) {
        // The integers are microdegrees, so 48856614 becomes 48.856614.
        this.mLatitude = latitude / 1E6;
        this.mLongitude = longitude / 1E6;
    }

    public Location(int latitude, int longitude, float elevation) {
        this.mLatitude = latitude / 1E6;
        this.mLongitude = longitude / 1E6;
        this.elevation = elevation;
    }

    public Location(double latitude, double longitude, float elevation, long time) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.elevation = elevation;
        this.time = time;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation){this.elevation=elevation;}


    @Override
    public String toString() {
        return mLatitude + ", " + mLongitude
                + " (" + elevation + ")";
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @JsonIgnore
    public int getLatitudeE6() {
        // The cast truncates toward zero, so 48.8566149 gives 48856614 and -1.0000009 gives
        // -1000000.
        return (int) (mLatitude * 1E6);
    }

    @JsonIgnore
    public int getLongitudeE6() {
        return (int) (mLongitude * 1E6);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLatitude(double locationY) {
        this.mLatitude = locationY;
    }

    public void setLongitude(double locationX) {
        this.mLongitude = locationX;
    }

    @JsonIgnore
    public Point getPoint() {
        // JTS coordinates are (x, y), so longitude goes first. An unknown elevation produces a 2D
        // point rather than a Z of -9999.
        if(elevation != UNKNOWN_ELEVATION){
            return new GeometryFactory().createPoint(new Coordinate(mLongitude, mLatitude, elevation));
        }
        else{
            return new GeometryFactory().createPoint(new Coordinate(mLongitude, mLatitude));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new Location from the four fields instead of calling Object.clone, so it never
        // actually throws the declared exception.
        return new Location(mLatitude, mLongitude, elevation, time);
    }

    /**
     * Returns whether the latitude and longitude are numbers within their valid ranges.
     */
    @JsonIgnore
    public boolean isValid(){
        // The bounds are inclusive, so 90 and -180 pass while 90.0001 or NaN fails.
        if(Double.isNaN(mLatitude)
                ||Double.isNaN(mLongitude)
                || mLatitude > 90
                || mLatitude < -90
                || mLongitude > 180
                || mLongitude < -180){
            return false;
        }
        return true;
    }

    /**
     * GeoJSON orders a position as longitude then latitude. Elevation, time and properties are not
     * set on the feature.
     */
    public Feature buildGeoJSON(){
        Feature feature = new Feature();
        feature.setGeometry(new org.geojson.Point(getLongitude(), getLatitude()));
        return feature;

    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only latitude and longitude; elevation and time are ignored. hashCode uses
        // the same two fields.
        if(obj instanceof Location){
            Location objLocation = (Location)obj;
            if(objLocation.getLatitude() == getLatitude() && objLocation.getLongitude() == getLongitude()){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        long lat = Double.doubleToLongBits(getLatitude() + 0.0);
        long lon = Double.doubleToLongBits(getLongitude() + 0.0);
        int result = (int) (lat ^ (lat >>> 32));
        result = 31 * result + (int) (lon ^ (lon >>> 32));
        return result;
    }
}
