/*
 * Turns an encoded path string back into a LocationPath. decodePath picks the format from the
 * first two characters: text starting with "[[" goes to the bracketed latitude,longitude list
 * decoder, and anything else goes to the Google polyline decoder at a factor of 1E5. The list
 * decoder splits the array into entries and hands each one to decodeWithFenvelin.
 */
package com.fenvelin.libs.maps;

import java.util.ArrayList;

public class LocationPathDecoder {

	public static LocationPath decodePath(String encodedPath) throws DecodingException {
		if (encodedPath.startsWith("[[")) {
			return decodePathWithFenvelin(encodedPath);
		} else {
			return decodePathWithGoogle(encodedPath, 1E5);
		}
	}

	/**
	 * Extract a path (list of coordinates) from a Google Maps polyline string.
	 *
	 * See documentation for Google Maps' polyline algorithm.
	 *
	 * @param polyline The polyline string to decode.
	 * @param precision Double precision of float coordinates.
	 */
	public static LocationPath decodePathWithGoogle(String polyline, double precision)
			throws DecodingException 
	{
		try
		{
			LocationPath path = new LocationPath();
			int index = 0;
			int lat = 0, lng = 0;

			while (index < polyline.length())
			{
				int b, shift = 0, result = 0;
				do
				{
					// Each character minus 63 carries five value bits, lowest group first; a value
					// of 0x20 or more means another group follows.
					b = polyline.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);

				// Odd results are negative, so 3 becomes ~1 = -2 and 4 becomes 2; the value is a
				// delta added to the running latitude.
				int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lat += dlat;

				shift = 0;
				result = 0;
				do
				{
					b = polyline.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lng += dlng;

				// The running integer totals are divided by the precision, so 3850000 at 1E5 gives
				// 38.5 degrees.
				path.addLocation(new Location(lat / precision, lng / precision));
			}
			return path;
		}
		catch(Exception e)
		{
			// A truncated string makes charAt read past the end; that and any other exception come
			// out as DecodingException.
			throw new DecodingException("Encoded string wrongly formatted", e);
		}
	}


	public static LocationPath decodePathWithFenvelin(String _encoded_string) throws DecodingException {
		if ((_encoded_string.startsWith("[[")) && (_encoded_string.endsWith("]]"))) {
			// Dropping the outer brackets and then splitting on "],[" turns [[1.5,2.5],[3,4]] into
			// "[1.5,2.5" and "3,4]"; the checks below put the missing brackets back.
			_encoded_string = _encoded_string.substring(1, _encoded_string.length() - 1);

			final String[] locations_strings_list = _encoded_string.split("\\],\\[");

			final ArrayList<Location> locations_list = new ArrayList<Location>(locations_strings_list.length);

			for (String l : locations_strings_list) {
					if (!l.startsWith("[")) {
						l = "[" + l;
					}
					if (!l.endsWith("]")) {
						l = l + "]";
					}
					final Location loc = decodeWithFenvelin(l);
					if (loc != null) {
						locations_list.add(loc);
					}
				
			}

			return new LocationPath(locations_list);
		} else {
			throw new DecodingException("Array not well formatted");
		}
	}

	public static Location decodeWithFenvelin(String _encoded_string) throws DecodingException {
		if ((_encoded_string.startsWith("[")) || (_encoded_string.endsWith("]"))) {
			_encoded_string = _encoded_string.substring(1, _encoded_string.length() - 1);
			final String[] parts = _encoded_string.split(",");

			final double latitude = Double.parseDouble(parts[0]);
			final double longitude = Double.parseDouble(parts[1]);

			final Location _location = new Location(latitude, longitude);
			return _location;
		} else {
			return null;
		}
	}
}
