package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Geocoder interface. A geocoder needs to have a method for geocoding and a method for reverse geocoding
 *
 * @see GeocodingResult
 * @see GeocoderProviderGeonames
 *
 */
public interface GeocoderProvider {
	/**
	 * Geocode an address. This performs a geocoding on a user-entered address
	 *
	 * @param address
	 *            The location to geocode
	 * @param bbox
	 *            The search area
	 * @throws IOException
	 * @see GeocodingResult
	 */
	ArrayList<GeocodingResult> geocode(String address, BBOX bbox) throws IOException;

	/**
	 * Reverse geocode a location. This performs a reverse geocoding on a location (for instance a click on a map)
	 *
	 * @param location
	 *            The location to reverse geocode
	 * @throws IOException
	 *             if network error (server not available or bandwidth problems)
	 * @see Location
	 */
	GeocodingResult reverseGeocode(Location location, String mAdminLevel) throws IOException;

	/**
	 * Reverse geocode a location. This performs a reverse geocoding on a location (for instance a click on a map)
	 *
	 * @param location
	 *            The location to reverse geocode
	 * @throws IOException
	 *             if network error (server not available or bandwidth problems)
	 * @see Location
	 */
	HashMap<String, GeocodingResult> reverseGeocode(Location location) throws IOException;
}
