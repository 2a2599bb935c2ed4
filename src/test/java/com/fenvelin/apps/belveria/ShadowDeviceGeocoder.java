/*
 * Makes Geocoder's search by name throw IOException at once, so code under test takes its failure
 * path without waiting; Geocoder's other methods keep Robolectric's behaviour.
 */
package com.fenvelin.apps.belveria;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * Test support: Android's geocoder on a device without a geocoding service, where a search by name
 * fails at once ("Service not Available"). Robolectric's own shadow leaves that search waiting 60 s
 * for a service that never answers. Use it with {@code @Config(shadows = ShadowDeviceGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		// The name and count are ignored: every search fails the same way.
		throw new IOException("Service not Available");
	}
}
