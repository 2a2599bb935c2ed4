/*
 * Location source with an enabled flag that activate and deactivate toggle. getLocation builds a
 * new Location with a fixed provider name on every call and sets no coordinates.
 */
package com.fenvelin.libs.maps.sources;

import android.location.Location;

import com.fenvelin.libs.maps.GLocationSource;

public final class DefaultLocationSource implements GLocationSource {
	private boolean mEnabled = false;

	@Override
	public Location getLocation() {
		Location l = new Location("FENVELIN");
		return l;
	}
	
	public void activate() {
		mEnabled = true;
	}
	
	public void deactivate() {
		mEnabled = false;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}
	
}
