/*
 * Supplies an Android Location together with a flag telling whether the source is active.
 */
package com.fenvelin.libs.maps;

import android.location.Location;

/**
 * A source of location fixes that a map can follow.
 */
public interface GLocationSource {

	Location getLocation();

	boolean isEnabled();
}
