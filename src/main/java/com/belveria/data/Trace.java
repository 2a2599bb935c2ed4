/*
 * Wraps a polyline of Android Location points and converts it between WKT text, the library's
 * LocationPath and Parcel form. One list backs every view: the constructors and fromWKT fill it,
 * getSegments exposes it, and getBBOX, getSignature, toWKT and toLocationPath read it in order.
 * Coordinates map as x = longitude, y = latitude and z = altitude throughout, so fromWKT and toWKT
 * agree on axis order.
 */
package com.belveria.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.Track;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.fenvelin.libs.maps.WKTSmartReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;

/**
 * Classe pour transférer toutes les informations nécessaires pour afficher une location
 *
 */
public class Trace implements Parcelable {


	public static final Creator<Trace>	CREATOR	= new Creator<Trace>()
												{
		
		@Override
		public Trace createFromParcel(Parcel source)
		{
		return new Trace(source);
		}
		
		@Override
		public Trace[] newArray(int size)
		{
		return new Trace[size];
		}
		};

	protected Trace(Parcel p) {
		mLocations = p.createTypedArrayList(Location.CREATOR);
	}

	/**
	 * The provider name given to every Location this class creates.
	 */
	private static final String KEY = "Fenvelin";
	
	public Trace() {
		mLocations = new ArrayList<Location>();
	}
	
	public Trace(LocationPath path) {
		mLocations = new ArrayList<Location>();
		for (int i=0; i<path.getSize(); i++) {
			com.fenvelin.libs.maps.Location src = path.getLocationAtIndex(i);
			Location trace_location = new Location(KEY);
			trace_location.setLatitude(src.getLatitude());
			trace_location.setLongitude(src.getLongitude());
			trace_location.setAltitude(src.getElevation());
			mLocations.add(trace_location);
		}
	}

	// Renvoie null si échec
	public static Trace fromWKT(String wkt) {
		
		try {
            WKTSmartReader reader = new WKTSmartReader();
			// Any failure, including a geometry that fails the LineString cast, is printed and
			// returned as null.
			LineString line = (LineString)reader.read(wkt);
		
			Coordinate[] coordinates = line.getCoordinates();
	        Trace trace = new Trace();
	        for (int i = 0; i < coordinates.length; i++) {
	            Location location = new Location(KEY);
	            location.setLongitude(coordinates[i].x);
	            location.setLatitude(coordinates[i].y);
	            location.setAltitude(coordinates[i].z);
	            trace.getSegments().add(location);
	        }
	        return trace;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }

	private ArrayList<Location> mLocations;

	/**
	 * Returns the backing list itself, so callers that add to it change this trace, as fromWKT
	 * does.
	 */
	public ArrayList<Location> getSegments() {
		return mLocations;
	}

	public BBOX getBBOX() {
		
		Coordinate[] coordinates = new Coordinate[mLocations.size()];
		for (int i = 0; i < coordinates.length; i++)
			coordinates[i] = new Coordinate(mLocations.get(i).getLongitude(), mLocations.get(i).getLatitude(), mLocations.get(i).getAltitude());
	
		// The JTS envelope decides the branch below: a Polygon for a normal extent, a Point when
		// all points coincide, and a LineString when all points share one longitude or one
		// latitude.
		Geometry geometry = new GeometryFactory().createLineString(coordinates);
		Geometry envelope = geometry.getEnvelope();
		
		BBOX mBound = null;
		
	    if (envelope instanceof Polygon)
	    {
            Polygon p = (Polygon)envelope;
            // In an envelope polygon, index 0 is the minimum corner and index 2 is the maximum
            // corner.
            double minLongitude = p.getCoordinates()[0].x;
            double maxLongitude = p.getCoordinates()[2].x;
            double minLatitude = p.getCoordinates()[0].y;
            double maxLatitude = p.getCoordinates()[2].y;
            mBound = new BBOX(minLongitude, maxLongitude, minLatitude, maxLatitude);
	    }
	    else if (envelope instanceof Point)
	    {
            Point p = (Point)envelope;
            double longitude = p.getX();
            double latitude = p.getY();
            mBound = new BBOX(longitude, longitude, latitude, latitude);
	    }
	    else if (envelope instanceof LineString)
	    {
	    	LineString l = (LineString)envelope;
	    	Coordinate[] c = l.getCoordinates();
	    	// The degenerate envelope line runs from the minimum corner to the maximum corner, so
	    	// its first and last points bound the box.
	    	double minLongitude = c[0].x;
            double maxLongitude = c[c.length - 1].x;
            double minLatitude = c[0].y;
            double maxLatitude = c[c.length - 1].y;
            mBound = new BBOX(minLongitude, maxLongitude, minLatitude, maxLatitude);
	    }
		
	    return mBound;
	}

/*
 * Crée une "empreinte" de la trace en calculant un hash 64 bits sur les cordonnées,
 * ce hash est donné en hexa
 * - Latitude: 6 décimales (10-6 degré)
 * - Longitude: 6 décimales
 * - Altitude: 1 décimale (0.1m)
 */
public String getSignature() {
	if (mLocations.isEmpty())
		return "empty";

	// The point count is folded in first and then each coordinate value, each step an XOR followed
	// by a multiply that wraps at 64 bits.
	long hash = 0xCBF29CE484222325L;
	{
		long temp = mLocations.size();
		hash ^= temp;
		hash *= 1099511628211L;
	}
	for (Location l : mLocations) {
		// Values are quantised to integers before hashing: latitude 45.1234567 becomes 45.123457
		// and then 45123457, and altitude 123.46 becomes 123.5 and then 1235, so differences below
		// these steps usually leave the signature unchanged.
		double latitude = Math.round(l.getLatitude() * 1e6) / 1e6;
		double longitude = Math.round(l.getLongitude() * 1e6) / 1e6;
		double altitude = Math.round(l.getAltitude() * 10) / 10.;
		for (long temp : new long[] { Math.round(latitude * 1e6), Math.round(longitude * 1e6), Math.round(altitude * 10) }) {
			hash ^= temp;
			hash *= 1099511628211L;
		}
	}
	// Printed as unsigned hex without leading zeros, so the result can be shorter than 16
	// characters.
	return Long.toHexString(hash);
}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mLocations);
    }

	@Override
	public int describeContents() {
		return 0;
	}

    public String toWKT() {
        Coordinate[] coordinates = new Coordinate[mLocations.size()];
        for (int i = 0; i < mLocations.size(); i++) {
            coordinates[i] = new Coordinate(mLocations.get(i).getLongitude(), mLocations.get(i).getLatitude(), mLocations.get(i).getAltitude());
        }
        LineString ls = new GeometryFactory().createLineString(coordinates);
        // Writes three ordinates, so altitude is included in the text.
        WKTWriter writer = new WKTWriter(3);
        return writer.write(ls);
    }

    public LocationPath toLocationPath() {
        LocationPath locationPath = new LocationPath();
        for (int i = 0; i < mLocations.size(); i++) {
            // The cast truncates toward zero: 12.9 becomes 12 and -3.7 becomes -3.
            locationPath.addLocation(new com.fenvelin.libs.maps.Location(mLocations.get(i).getLatitude(), mLocations.get(i).getLongitude(), (int) mLocations.get(i).getAltitude()));
        }
        return locationPath;
    }

    public boolean isLoop() {
    	LocationPath path = toLocationPath();
    	return path.isLoop(200);
    }

	public static ProjectedLocation getProjectedLocation(LocationPath path, Location loc) {
		// A new Track and ProjectionAlgorithm are built on every call, and the input's altitude is
		// dropped when it is converted to the two-argument library Location.
		Track t = new Track(path.getLocationsArray());
		ProjectionAlgorithm algo = new ProjectionAlgorithm(t,50,50);
        com.fenvelin.libs.maps.Location loc2 = new com.fenvelin.libs.maps.Location(loc.getLatitude(), loc.getLongitude());
		ProjectedLocation projected = algo.project(loc2);
		return projected;
	}

}
