package com.fenvelin.libs.geocoding;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.util.MapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Main entry point for the geocoding services
 * <p>
 * You can set the bounding area (in which results are returned) and an optional filter that consists of adding a
 * text to the search string (to help the geocoder better resolve address)
 */
public class Geocoder {
	/**
	 * A list of geocoders --> When geocoding this object searches for an address through all added geocoders ! The
	 * results from the geocoders are added to a global list that is returned after all geocoders have returned.
	 */
	private HashMap<GeocoderProvider, Integer> mProviders = new HashMap<>();
	/** A specific filter used to help geocoders resolve addresses. */
	private String mFilter;
	/**
	 * The bounding box of the area in which results must be returned. If not set the provider may return any possible
	 * result in the world =)
	 */
	private BBOX mBBOX;

	/**
	 * Add a new geocoder to the array of geocoders. All geocoders must implement the
	 * {@link com.fenvelin.libs.geocoding.GeocoderProvider} interface.
	 *
	 * @param geocoder
	 *            The geocoder to add
	 * @param priority
	 *            The priority used to order the geocoders.
	 */
	public Geocoder addProvider(GeocoderProvider geocoder, int priority) {
		// The map is keyed by provider, so adding the same provider again only replaces its
		// priority; it never registers it twice.
		mProviders.put(geocoder, priority);
		return this;
	}

	/**
	 * Add a new geocoder to the map of geocoders. All geocoders must implement the
	 * {@link com.fenvelin.libs.geocoding.GeocoderProvider} interface.
	 *
	 * @param geocoder
	 *            The geocoder to add
	 */
	public Geocoder addProvider(GeocoderProvider geocoder) {
		mProviders.put(geocoder, 0);
		return this;
	}

	/**
	 * Remove a provider to the map of geocoders.
	 *
	 * @param geocoder
	 *            The geocoder to remove
	 */
	public Geocoder removeProvider(GeocoderProvider geocoder) {
		mProviders.remove(geocoder);
		return this;
	}

	/** Set the additional filtering string */
	public Geocoder setFilter(String filter) {
		mFilter = filter;
		return this;
	}

	/** Set the area boundaries */
	public Geocoder setBounds(BBOX bbox) {
		mBBOX = bbox;
		return this;
	}

	/**
	 * Queries every provider in priority order and merges their results sorted by ascending
	 * importance. A provider that throws IOException or returns null is skipped, and the result is
	 * empty, never null, when none answer.
	 */
	public ArrayList<GeocodingResult> geocode(String searchString) {
		// The iteration order comes from MapUtils.sortByValue, so providers with equal priority
		// (such as the default 0) have no order fixed by this class.
		Iterator<GeocoderProvider> it = MapUtils.sortByValue(mProviders).keySet().iterator();
		String query = searchString;
		if (mFilter != null) {
			// The filter is appended after a space, so "Paris" with filter "France" becomes "Paris
			// France".
			query += " " + mFilter;
		}
		ArrayList<GeocodingResult> global_res = new ArrayList<GeocodingResult>();
		ArrayList<GeocodingResult> temp = null;
		while (it.hasNext()) {
			GeocoderProvider geocoder = it.next();
			try {
				temp = geocoder.geocode(query, mBBOX);
			} catch (IOException e) {
				e.printStackTrace();
				temp = null;
			}
			if (temp != null) {
				global_res.addAll(temp);
			}

		}
		if (global_res.size() > 0) {
			// Results sharing an importance keep their provider order, because Collections.sort is
			// stable.
			Collections.sort(global_res, new Comparator<GeocodingResult>() {
				@Override
				public int compare(GeocodingResult arg0, GeocodingResult arg1) {
					if (arg0.getImportance() == arg1.getImportance()) {
						return 0;
					} else if (arg0.getImportance() < arg1.getImportance()) {
						return -1;
					} else {
						return 1;
					}
				}
			});
		}
		return global_res;
	}

	/**
	 * Returns null when no provider is registered, and lets an IOException from the chosen
	 * provider reach the caller instead of trying the next one.
	 */
	public HashMap<String, GeocodingResult> reverseGeocodeSingle(Location location) throws IOException {
		HashMap<String, GeocodingResult> res = null;
		Iterator<GeocoderProvider> it = MapUtils.sortByValue(mProviders).keySet().iterator();
		// Only the first provider in sorted order is asked
		while (it.hasNext()) {
			GeocoderProvider prov = it.next();
			res = prov.reverseGeocode(location);
			// This break stops the loop after one provider, so lower-ranked providers are never
			// consulted even when the first returns nothing.
			break;
		}
		return res;
	}

}
