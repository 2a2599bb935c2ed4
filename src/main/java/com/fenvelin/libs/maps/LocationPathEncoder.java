package com.fenvelin.libs.maps;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.Stack;

public class LocationPathEncoder {

	/**
	 * Encodes the path as a Google polyline, keeping only the points selected
	 * by a Ramer-Douglas-Peucker style split of the line
	 * @param points the path to encode
	 * @param precision the factor applied to coordinates, ex: 1E5 for 5-precision
	 * @return the encoded polyline
	 * @throws EncodingException 
	 */
	public static String encodeWithGoogle(LocationPath points, double precision) throws EncodingException {
		//TODO remove potential same positions with FIRST-init hgtReader and normal length of each segment

		final LineString line = points.buildLineString();

		final Stack<int[]> stack = new Stack<int[]>();
		int[] current; // points to be split
		double maxDist; // largest distance
		int maxLoc = 0; // location of largest distance
		final double epsilon = 0.00001; // controls how closely fitting the line must
		// be before stopping (in degs)

		final double planarDistances[] = new double[line.getNumPoints()];

		// initialize line splitting load
		if (line.getNumPoints() > 2) {
			stack.push(new int[] { 0, line.getNumPoints() - 1 });

			double dist;
			// split-n-bend
			while (!stack.isEmpty()) {
				// take line
				current = stack.pop();

				// Only interior points of the current span are measured. The ends are always kept.
				maxDist = 0;
				for (int location = current[0] + 1; location < current[1]; location++) {
					dist = distance(line.getPointN(location), line.getPointN(current[0]), line.getPointN(current[1]));
					if (dist > maxDist) {
						maxDist = dist;
						maxLoc = location;
						dist = maxDist;
					}
					if (dist > maxDist) {
						maxDist = dist;
						maxLoc = location;
					}
				}
				// if above epsilon, split
				if (maxDist > epsilon) {
					// A nonzero entry marks a kept point. Points never split stay 0 and are
					// dropped in createEncodings.
					planarDistances[maxLoc] = maxDist;

					// Both halves share maxLoc as an endpoint, so every span is processed until
					// its deviation is within epsilon.
					stack.push(new int[] { current[0], maxLoc });
					stack.push(new int[] { maxLoc, current[1] });
				}
			}
		}

		return createEncodings(line, planarDistances, precision);
	}

	/**
	 * Distance to line implementation
	 * @param point the point to measure from
	 * @param l1 the first end of the segment
	 * @param l2 the second end of the segment
	 * @return the distance from the point to the segment
	 */
	private static double distance(Point point, Point l1, Point l2) {

		LineString ls = new GeometryFactory().createLineString(new Coordinate[] { l1.getCoordinate(), l2.getCoordinate() });
		double distance = DistanceOp.distance(point, ls);
		return distance;
	}

	/**
	 * Floors a number, taking into account the precision used.
	 * @param _n the number to be floored
	 * @param _precision precision used. ex: 1E5 for 5-precision.
	 * @return the floored number
	 */
	private static int floor(double _n, double _precision) {
		// Floors rather than rounds, so negative coordinates move toward more negative values.
		return (int) Math.floor(_n * _precision);
	}

	/**
	 * Encodes the number, signing it beforehand if needed
	 * @param num the number to encode
	 * @return the encoded number's string
	 */
	private static String encodeSignedNumber(int num) {
		// The shift leaves the low bit free for the sign. Inverting negatives makes -1 become 1
		// and 1 become 2.
		int sgn_num = num << 1;

		if (num < 0) {
			sgn_num = ~(sgn_num);
		}

		return encodeNumber(sgn_num);
	}

	/**
	 * Encodes a number
	 * @param num the number to encode
	 * @return the encoded number's string
	 */
	private static String encodeNumber(int num) {
		final StringBuffer encodeString = new StringBuffer();

		while (num >= 0x20) {
			// Emits 5 low bits per character with the continuation flag 0x20, offset by 63 into
			// printable ASCII.
			final int nextValue = (0x20 | (num & 0x1f)) + 63;
			encodeString.append((char) (nextValue));
			num >>= 5;
		}

		num += 63;
		encodeString.append((char) (num));

		return encodeString.toString();
	}

	/**
	 * Creates the encoded polyline chars
	 * @param line the line to encode
	 * @return the encoded polyline
	 */
	private static String createEncodings(LineString line, double[] distances, double precision) {
		final StringBuffer encodedPoints = new StringBuffer();
		int plat = 0;
		int plng = 0;
		final int numLocations = line.getNumPoints();
		Point jtsPoint;
		int y;
		int x;
		for (int location = 0; location < numLocations; location++) {
			// First and last points are always encoded, even when unsplit or when the line has two
			// points.
			if ((distances[location] != 0) || (location == 0) || (location == (numLocations - 1))) {
				jtsPoint = line.getPointN(location);
				x = floor(jtsPoint.getX(), precision);
				y = floor(jtsPoint.getY(), precision);

				// Latitude is encoded before longitude, as deltas from the previous kept point.
				encodedPoints.append(encodeSignedNumber(y - plat));
				encodedPoints.append(encodeSignedNumber(x - plng));

				plat = y;
				plng = x;
			}
		}

		return encodedPoints.toString();
	}

	/**
	 * Encodes the line as a nested array of [latitude,longitude] pairs.
	 */

	public static String encodeWithFenvelin(LineString line) {
		final Coordinate[] coords = line.getCoordinates();
		String resp = "[";
		for (int totalLen = coords.length, i = 0; i < totalLen; i++) {
			final Coordinate c = coords[i];
			// Pairs are written as latitude then longitude, the reverse of the JTS x,y order.
			resp += "[" + c.y + "," + c.x + "]";
			if (i < (totalLen - 1)) {
				resp += ",";
			}
		}
		return resp + "]";
	}



}
