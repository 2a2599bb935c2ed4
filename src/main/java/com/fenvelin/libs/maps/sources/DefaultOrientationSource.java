/*
 * Orientation source backed by the shared compass manager. activate starts the compass if needed
 * and sets the enabled flag, and deactivate stops it and clears the flag.
 */
package com.fenvelin.libs.maps.sources;

import com.fenvelin.libs.geo.GLVCompassManager;
import com.fenvelin.libs.maps.GOrientationSource;

public final class DefaultOrientationSource implements GOrientationSource {
	private boolean mEnabled = false;

	@Override
	public double getOrientation() {
		// Reads the manager's current value whether or not this source is enabled.
		return GLVCompassManager.instance().getOrientation();
	}

	public void activate() {
		GLVCompassManager.instance().startIfNeeded();
		mEnabled = true;
	}
	
	public void deactivate() {
		GLVCompassManager.instance().stopIfNeeded();
		mEnabled = false;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}
	
}
