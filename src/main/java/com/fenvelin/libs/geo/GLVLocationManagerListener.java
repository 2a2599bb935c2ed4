package com.fenvelin.libs.geo;

import android.location.Location;

@SuppressWarnings("unused")
public interface GLVLocationManagerListener {
	/**
	 * Event sent when the GPS provider becomes unavailable.
	 */
    void onProviderDisabled(String provider, Object data);

	/**
	 * Event sent when location informations are updated.
	 *
	 * @param location
	 */
	void onLocationUpdate(Location location);
}
