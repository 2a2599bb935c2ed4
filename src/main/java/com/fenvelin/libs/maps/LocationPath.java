package com.fenvelin.libs.maps;

import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.util.GLog;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of {@link Location} forming a path.
 */
public class LocationPath implements Cloneable {

	private final ArrayList<Location> mPath;

	private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

	private static synchronized LineString createLineString0(Coordinate[] _coordinates) {
		return GEOMETRY_FACTORY.createLineString(_coordinates);
	}

	/**
	 * Constructor, with the default capacity of ArrayList (see {@link ArrayList} )
	 */
	public LocationPath() {
		mPath = new ArrayList<Location>();
	}

	/**
	 * Constructor
	 * @param _capacity the inital capacity of ArrayList (see {@link ArrayList} )
	 */
	public LocationPath(int _capacity) {
		mPath = new ArrayList<Location>(_capacity);
	}

	/**
	 * 
	 * @param path_points An arraylist of Location
	 */
	public LocationPath(List<Location> path_points) {
		mPath = new ArrayList<Location>(path_points);
	}

	/**
	 * Constructor from a JTS {@link LineString}
	 * @param _line_string the line whose coordinates become the locations (x = longitude, y = latitude, z = elevation)
	 */
	public LocationPath(LineString _line_string) {
		Coordinate[] coords = _line_string.getCoordinates();
		mPath = new ArrayList<Location>(coords.length);

		for (Coordinate c : coords) {
			mPath.add(new Location(c.y, c.x, (float) c.z));
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + "[counts=" + getCountOfPoints() + ", bbox=" + getBBOX() + "]";
	}

	/**
	 *
	 * @return the number of locations in the inner list
	 */
	public int getSize() {
		return mPath.size();
	}

	/**
	 * Adds a location at the end of the inner list
	 * @param _location The location to add
	 */
	public void addLocation(Location _location) {
		mPath.add(_location);
	}

	/**
	 * Removes a location from the inner list (the first occurrence of the specified element)
	 * @param _location The location to remove
	 */
	public void removeLocation(Location _location) {
		mPath.remove(_location);
	}

	/**
	 *
	 * @param _index the index of location to return
	 * @return the location at specified index
	 */
	public Location getLocationAtIndex(int _index) {
		return mPath.get(_index);
	}

	/**
	 * Reverses the current path in place
	 */
	public void reverse() {
		Collections.reverse(mPath);
	}

	/**
	 *
	 * @return  a new LocationPath which is the reversed version of this one
	 */
	public LocationPath reversedLocationPath() {
		final LocationPath _lp = new LocationPath(getLocationsArray());
		_lp.reverse();
		return _lp;
	}

	/**
	 *
	 * @return the computed 2D length.
	 */
	public double getLength() {
		ArrayList<Location> path_points = mPath;
		int listSize = path_points.size();
		int last_index = listSize - 1;
		double total_length = 0;
		Location loc_1, loc_2;
		for (int i = 0; i < last_index; i++) {
			loc_1 = path_points.get(i);
			loc_2 = path_points.get(i + 1);
			total_length += GeoUtils.distanceBetween(loc_1.getLatitude(), loc_1.getLongitude(), loc_2.getLatitude(),
					loc_2.getLongitude());
		}
		return total_length;
	}

	public double getRealLength() {
		ArrayList<Location> path_points = mPath;
		int listSize = path_points.size();
		int last_index = listSize - 1;
		double total_distance = 0;
		Location loc_1, loc_2;
		for (int i = 0; i < last_index; i++) {
			loc_1 = path_points.get(i);
			loc_2 = path_points.get(i + 1);
			double distance = GeoUtils.distanceBetween(loc_1.getLatitude(), loc_1.getLongitude(), loc_2.getLatitude(),
					loc_2.getLongitude());

			double height_distance = loc_2.getElevation() - loc_1.getElevation();
			double distance2 = StrictMath.sqrt((distance * distance) + (height_distance * height_distance));
			total_distance += distance2;

		}
		return total_distance;
	}

	/**
	 * 
	 * @return the number of points in the locationpath
	 */
	public int getCountOfPoints() {
		return mPath.size();
	}

	private static final String ERR_2_MSG = "countOfPoints MUST BE at least 2 !";

	/**
	 * Fills both arrays, which must have one slot per location, and returns the total arc length.
	 * Entry i holds the distance along the path from the first location to location i, so entry 0
	 * is always 0. The first location must exist.
	 */
	private double fillPositionsAndCummulates0(Position[] out_positions, double[] out_cummulates) {
		final Location _init_loc = mPath.get(0);
		out_positions[0] = Position.fromDegrees(_init_loc.mLatitude, _init_loc.mLongitude);
		out_cummulates[0] = 0;

		double total = 0;
		for (int i = 1; i < out_cummulates.length; i++) {
			final Location _current_loc = mPath.get(i);
			out_positions[i] = Position.fromDegrees(_current_loc.mLatitude, _current_loc.mLongitude);
			// Each step adds only the arc between neighbours, so the cumulative array never
			// decreases along the path.
			total += out_positions[i - 1].arcTo(out_positions[i]);
			out_cummulates[i] = total;
		}

		return total;
	}

	/**
	 * Returns a uniformed visualRoute from current {@link LocationPath}
	 * @param countOfPoints the number of points of the result, at least 2
	 * @param hgtReader1 the reader giving elevations, or null to interpolate the existing ones
	 * @return a locationPath with evenly spaced points
	 */
	public LocationPath uniform(int countOfPoints, AbstractHgtReader hgtReader1) {
		GLog.v("Uniforming location path");
		if (countOfPoints < 2) {
			throw new IllegalArgumentException(ERR_2_MSG);
		}

		final LocationPath __result = new LocationPath(countOfPoints);
		final int listSize = mPath.size();
		final Position[] _positions = new Position[listSize];
		final double[] _accum_distances = new double[listSize];

		final double _total_distance = fillPositionsAndCummulates0(_positions, _accum_distances);

		final int __segments_count = countOfPoints - 1;
		// Spacing between output points. A 1000 path split into 5 points gives 4 segments and a
		// step of 250.
		final double _step = _total_distance / (__segments_count);

		//fill start point
		final Location _init_loc = mPath.get(0);
		if (hgtReader1 == null) {
			__result.addLocation(_init_loc);
		} else {
			double lat = _init_loc.getLatitude();
			double lon = _init_loc.getLongitude();
			double elevFromHgt = hgtReader1.getElevationFromHgt(lat, lon);
			__result.addLocation(new Location(lat, lon, (float) elevFromHgt));
		}

		double target_dist = _step;

		for (int i = 1; i < listSize; i++) {
			// The size check keeps room for the end point added after the loop, so the result
			// holds at most countOfPoints points. Several targets can fall inside one long input
			// segment, hence the while loop.
			while ((target_dist < _accum_distances[i]) && (__result.getSize() < __segments_count)) {
				// Fraction of the way along segment i-1..i. With cumulatives 200 and 300 and a
				// target of 250, s is 0.5. Two equal consecutive locations would make the divisor
				// zero, but the strict comparison above never enters such a segment.
				final double s = (target_dist - _accum_distances[i - 1]) / (_accum_distances[i] - _accum_distances[i - 1]);
				final Position interpolated_point = Position.interpolate(s, _positions[i - 1], _positions[i]);
				double interpolated_elevation;
				if (hgtReader1 != null) {
					interpolated_elevation = hgtReader1.getElevationFromHgt(interpolated_point.lat.deg, interpolated_point.lon.deg);
				} else {
					//Without a reader, interpolate linearly between the neighbouring elevations
					interpolated_elevation = (((1 - s)) * mPath.get(i - 1).elevation) + (s * mPath.get(i).elevation);
				}
				final Location interpolated_location = new Location(interpolated_point.lat.deg, interpolated_point.lon.deg, (float) interpolated_elevation);

				__result.addLocation(interpolated_location);
				target_dist += _step;
			}
		}

		//fill end point
		final Location _end_loc = mPath.get(listSize - 1);
		if (hgtReader1 == null) {
			__result.addLocation(_end_loc);
		} else {
			double lat = _end_loc.getLatitude();
			double lon = _end_loc.getLongitude();
			double elevFromHgt = hgtReader1.getElevationFromHgt(lat, lon);
			__result.addLocation(new Location(lat, lon, (float) elevFromHgt));
		}

		GLog.v("Location path uniformed");

		return __result;
	}

	/**
	 * Returns a uniformed visualRoute from current {@link LocationPath}
	 * @param targetSpace the wanted distance between two points
	 * @param hgtReader the reader giving elevations, or null to interpolate the existing ones
	 * @return a locationPath with evenly spaced points
	 */
	public LocationPath uniform(double targetSpace, AbstractHgtReader hgtReader) {
		final double _length = getLength();
		// Number of whole steps plus one for the start point. A length of 1050 with a spacing of
		// 100 gives 11 points. Anything shorter than one spacing falls back to the two end points.
		int __countOfPoints = (int) ((_length / targetSpace)) + 1;
		if (__countOfPoints < 2) {
			__countOfPoints = 2;
		}
		return uniform(__countOfPoints, hgtReader);
	}

	/**
	 * Returns a uniformed visualRoute from current {@link LocationPath}
	 * @param _countOfPoints the number of points of the result, at least 2
	 * @return a locationPath with determined numbers of points
	 */
	@Deprecated
	public LocationPath uniformWithOldWay(int _countOfPoints) {
		if (_countOfPoints < 2) {
			throw new IllegalArgumentException(ERR_2_MSG);
		}

		final int listSize = mPath.size();
		final Coordinate[] _path_coords = new Coordinate[listSize];

		for (int i = 0; i < listSize; i++) {
			final Location _current_loc_i = mPath.get(i);
			_path_coords[i] = new Coordinate(_current_loc_i.getLongitude(), _current_loc_i.getLatitude(), _current_loc_i.getElevation());
		}

		final LineString _line = createLineString0(_path_coords);
		final LengthIndexedLine _lengthIndexedLine = new LengthIndexedLine(_line);
		final LocationPath __result = new LocationPath();
		// This length is planar, in degrees, because the coordinates are raw longitude and
		// latitude.
		final double _total_length = _line.getLength();
		final int __segments_count = _countOfPoints - 1;
		final double _target_distance = _total_length / (__segments_count);
		// fill start point
		__result.addLocation(new Location(mPath.get(0)));

		for (int i = 1; i < (__segments_count); i++) {
			final Coordinate c = _lengthIndexedLine.extractPoint(i * _target_distance);
			// The interpolated elevation is replaced just below by that of the nearest input
			// location.
			final Location _intermediate_location = new Location(c.y, c.x, (int) c.z);

			final Location _nearestHgt = getClosest(_intermediate_location, false);
			final Location _new_intermediate = new Location(c.y, c.x, (int) _nearestHgt.getElevation());

			__result.addLocation(_new_intermediate);
		}

		// fill end point
		final Location _final_point = mPath.get(listSize - 1);
		__result.addLocation(new Location(_final_point));
		return __result;
	}

	//TODO try to optimize !
	//TODO study precision and impacts
	public LocationPath simplify() {

		final Coordinate[] _path_coords = new Coordinate[mPath.size()];
		for (int i = 0; i < mPath.size(); i++) {
			_path_coords[i] = new Coordinate(mPath.get(i).getLongitude(), mPath.get(i).getLatitude(), mPath.get(i).getElevation());
		}

		final LineString _line = createLineString0(_path_coords);

		// Planar tolerance in degrees, because coordinates are longitude and latitude.
		final double _tolerance = 0.00005; //5 m at equator

		final LineString simplifiedLine = (LineString) DouglasPeuckerSimplifier.simplify(_line, _tolerance);

		final LocationPath result = new LocationPath();

		final int numPoints = simplifiedLine.getNumPoints();
		for (int i = 0; i < numPoints; i++) {
			Point p = simplifiedLine.getPointN(i);
			// Elevations are not carried through the simplification, so every result point has NaN
			// elevation.
			final Location simplified_point = new Location(p.getY(), p.getX(), Float.NaN);
			result.addLocation(simplified_point);
		}

		return result;
	}

	/**
	 * Get the total distance along this locationPath
	 * @return the sum of the distances between consecutive locations
	 */
	@Deprecated
	public double getDistance() {
		int listSize = mPath.size();
		double total_length = 0;
		Location loc_1, loc_2;
		for (int i = 0; i < (listSize - 1); i++) {
			loc_1 = mPath.get(i);
			loc_2 = mPath.get(i + 1);
			total_length += GeoUtils.distanceBetween(loc_1.getLatitude(), loc_1.getLongitude(), loc_2.getLatitude(),
					loc_2.getLongitude());
		}
		return total_length;
	}

	/**
	 * Get the distance from the beginning of the track to the specified index location.
	 * @param _index the index of location
	 * @return the distance
	 */
	@SuppressWarnings("unused")
	public double getDistanceFromIndex(int _index) {
		double total_length = 0.0;
		Location loc_1, loc_2;
		// The index must be below the size, because location index+1 is read.
		for (int i = 0; i < _index; i++) {
			loc_1 = mPath.get(i);
			loc_2 = mPath.get(i + 1);
			total_length += GeoUtils.distanceBetween(loc_1.getLatitude(), loc_1.getLongitude(), loc_2.getLatitude(),
					loc_2.getLongitude());
		}
		return total_length;
	}

	/**
	 * Get the closest point of this {@link LocationPath} compared to the given location
	 * @param location the location to compare with
	 * @param strict must be false, strict mode is not handled
	 * @return The location of {@link LocationPath} being the nearest to given location
	 */
	public Location getClosest(Location location, boolean strict) {

		if (strict) {
			throw new IllegalArgumentException("Not yet handled");
		}
		int _best_index = -1;
		double _min_dist = Double.MAX_VALUE;

		final int __items_count = mPath.size();
		double _dist;

		for (int i = 0; i < __items_count; i++) {
			_dist = GeoUtils.distanceBetween(mPath.get(i).getLatitude(), mPath.get(i).getLongitude(), location.getLatitude(), location.getLongitude());
			// With "<=" ties go to the last closest location. On an empty path the index stays -1
			// and get throws.
			if (_dist <= _min_dist) {
				_min_dist = _dist;
				_best_index = i;
			}
		}

		return mPath.get(_best_index);
	}

	/**
	 * @throws CloneNotSupportedException If the object's class does not support the Cloneable interface
	 * @return A new LocationPath sharing the same locations
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only the list is new. Both paths share the same Location objects, so changing a location
		// in one shows in the other.
		return new LocationPath(mPath); //TODO really cloned !
	}

	/**
	 * Returns the bounding box of current {@link LocationPath}
	 * @return A {@link BBOX} which is current bounding box
	 */
	public BBOX getBBOX() {
		final int listSize = mPath.size();
		final Coordinate[] coords = new Coordinate[listSize];
		for (int i = 0; i < listSize; i++) {
			final Location loc = mPath.get(i);
			coords[i] = new Coordinate(loc.getLongitude(), loc.getLatitude(), loc.getElevation());
		}
		final LineString _line = createLineString0(coords);
		final Envelope envelopeInternal = _line.getEnvelopeInternal();
		return new BBOX(envelopeInternal.getMinX(), envelopeInternal.getMaxX(), envelopeInternal.getMinY(), envelopeInternal.getMaxY());
	}

	//TODO verify
	/**
	 * Tells if the {@link LocationPath} is flat or has elevations.
	 * 
	 * @return boolean is Flat 
	 */
	public boolean isFlat() {
		// An empty path counts as flat.
		if (mPath.size() < 1) {
			return true;
		}
		float minElev = mPath.get(0).getElevation();
		float maxElev = mPath.get(0).getElevation();
		for (Location l : mPath) {
			if (Float.isNaN(l.getElevation())) {
				// One missing elevation makes the whole path count as flat.
				return true;
			}
			if (l.getElevation() < minElev) {
				minElev = l.getElevation();
			} else if (l.getElevation() > maxElev) {
				maxElev = l.getElevation();
			}
		}
		if (minElev == maxElev) {
			return true;
		}
		return false;
	}

	//TODO change this special format
	//TODO test this !
	/**
	 * Returns the WKT format of the 3D linestring representation of current {@link LocationPath}
	 * (x = longitude, y = latitude, z = elevation)
	 * @return The WKT format of LineString representation of current {@link LocationPath}
	 * @see WKTWriter 
	 */
	public String toWKT() {
		final Coordinate[] _path_coords = new Coordinate[mPath.size()];
		for (int i = 0; i < mPath.size(); i++) {
			_path_coords[i] = new Coordinate(mPath.get(i).getLongitude(), mPath.get(i).getLatitude(), mPath.get(i).getElevation());
		}
		final GeometryFactory geometryFactory = new GeometryFactory();
		final LineString _line = geometryFactory.createLineString(_path_coords);

		//Be sure dimension is 3 !
		return new WKTWriter(3).write(_line);
	}

	/**
	 *
	 * @return A copy ArrayList of current Locations
	 */
	public ArrayList<Location> getLocationsArray() {
		@SuppressWarnings("unchecked")
		final ArrayList<Location> _copy = (ArrayList<Location>) mPath.clone();
		return _copy;
	}

	/**
	 * Copies elements to a new list, skipping a location equal to the previous one
	 * @return A {@link LocationPath} without consecutive duplicated locations
	 */
	public LocationPath noDuplicates() {
		final ArrayList<Location> buffer = new ArrayList<>();

		Location last = null;
		final ArrayList<Location> _copy = getLocationsArray();
		for (Location l : _copy) {
			if (last != null) {
				if (last.equals(l)) {
					continue;
				}
			}
			buffer.add(l);
			last = l;
		}

		return new LocationPath(buffer);
	}

	/**
	 * Copies elements to new Arraylist and apply an offset to duplicated same values
	 * @return A {@link LocationPath} from current {@link LocationPath}
	 */
	public LocationPath noDuplicatesByOffset() {
		final double lat_offset = 1.0E-7;
		final ArrayList<Location> buffer = new ArrayList<>();
		Location last = null;
		final ArrayList<Location> _copy = getLocationsArray();
		for (Location l : _copy) {
			if (last != null) {
				if (last.equals(l)) {
					// The list copy is shallow, so this shifts the latitude of the shared Location
					// in this path too. Runs of equal locations are staggered one step each, since
					// each shifted location becomes the next comparison.
					l.setLatitude(l.getLatitude() + lat_offset);
				}
			}
			buffer.add(l);
			last = l;
		}
		return new LocationPath(buffer);
	}

	/**
	 * Get a string that represents the LocationPath in a simple approach
	 * @return The startLat_startLong_endLat_end_Long_length_countOfPoints
	 */
	public String getSimpleHashString() {
		// The path must not be empty, or get throws.
		final Location start = mPath.get(0);
		final Location end = mPath.get(mPath.size() - 1);
		final int cOP = getCountOfPoints();
		final double length = getLength();
		return start.getLatitude() + "_" + start.getLongitude() + "_" + end.getLatitude() + "_" + end.getLongitude() + "_" + length + "_" + cOP;
	}

	/**
	 *
	 * @return The linestring representation of current {@link LocationPath}
	 */
	public LineString buildLineString() {
		final Coordinate[] _path_coords = new Coordinate[mPath.size()];
		for (int i = 0; i < mPath.size(); i++) {
			_path_coords[i] = new Coordinate(mPath.get(i).getLongitude(), mPath.get(i).getLatitude(), mPath.get(i).getElevation());
		}
		final GeometryFactory geometryFactory = new GeometryFactory();
		return geometryFactory.createLineString(_path_coords);
	}

	/**
	 * Checks if a {@link LocationPath} is a Loop 
	 * @param loopRadiusMeters The radius of circle which defines if it is a loop or not 
	 * @return True if a path is a loop.
	 */
	public boolean isLoop(int loopRadiusMeters) {
		final Location start = mPath.get(0);
		final Location end = mPath.get(mPath.size() - 1);
		final float distance = GeoUtils.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
		// Both conditions are needed: a path shorter than the radius would otherwise count as a
		// loop just because its ends are close.
		return (this.getLength() > loopRadiusMeters) && (distance < loopRadiusMeters);
	}

	/**
	 * Rotates the path so that it starts at the projection of the given location on it
	 * @param newStartPoint the location to project on the path
	 * @return a new {@link LocationPath} starting at the projected point
	 */
	public LocationPath withStartPoint(Location newStartPoint) {

		final double maxDistance = 200;
		final LocationPath _lp_no_dup = noDuplicates();
		// Duplicates are removed first, so the segment index returned by the projection refers to
		// the deduplicated coordinates used below.
		final Track trackk = new Track(_lp_no_dup.getLocationsArray());
		@SuppressWarnings("deprecation")
		final ProjectionAlgorithm algo = new ProjectionAlgorithm(trackk, 50, 50);
		final Location cast_loc = new Location(newStartPoint.getLatitude(), newStartPoint.getLongitude());
		final ProjectedLocation projected = algo.project(cast_loc);

		final int snappedIndex = projected.getSegmentIndex();

		if (snappedIndex < 0) {
			throw new RuntimeException("Cannot find new start point along the trace");
		}

		final Coordinate projectedPoint = projected.getPoint().getCoordinate();

		final ArrayList<Coordinate> points2 = new ArrayList<>(_lp_no_dup.getSize() + 2);
		points2.add(projectedPoint);

		Coordinate[] _coords = _lp_no_dup.buildLineString().getCoordinates();
		int len = _coords.length;
		// Rebuilds the sequence from the projected point to the end, then wraps around from the
		// start up to the snapped segment's first vertex.
		for (int i = (snappedIndex + 1); i < len; i++) {
			points2.add(_coords[i]);
		}
		for (int i = 0; i <= snappedIndex; i++) {
			points2.add(_coords[i]);
		}

		//If the last point is 25 or more away from the projected point, close the path up to 20 before it
		final Coordinate first = new Coordinate(projectedPoint);
		final Coordinate last = points2.get(points2.size() - 1);

		final double dist = GeoUtils.distanceBetween(first.y, first.x, last.y, last.x);

		if (dist >= 25.0) {
			// Stops the closing segment 20 short of the projected point, since maxDistance / 10 =
			// 20. With dist = 100 the offset is 0.8 of the way from the last point.
			final double __target_distance = dist - (maxDistance / 10);
			final double offset = __target_distance / dist;
			//Interpolate !
			final Position interpolate = Position.interpolate(offset, Position.fromDegrees(last.y, last.x), Position.fromDegrees(first.y, first.x));
			//WARNING ! JTS coordinates are lon ; lat !
			points2.add(new Coordinate(interpolate.lon.deg, interpolate.lat.deg));
		}

		//Create again the linestring
		final Coordinate[] ncoord = new Coordinate[points2.size()];
		points2.toArray(ncoord);

		final GeometryFactory factory = new GeometryFactory();
		final LineString ls = factory.createLineString(ncoord);

		// The added closing point has no z, so its elevation comes from the coordinate's default
		// z.
		return new LocationPath(ls);
	}

	/**
	 * Fills the elevation value with an {@link HgtReader}
	 * 
	 * @param hgtReader The hgtReader performing elevation value filling
	 */
	public void fillElevations(HgtReader hgtReader) {
		for (Location l : mPath) {
			// Mutates the Location objects in place, which also affects any path sharing them.
			float elev = (float) hgtReader.getElevationFromHgt(l.getLatitude(), l.getLongitude());
			l.setElevation(elev);
		}
	}

}
