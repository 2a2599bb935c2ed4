/*
 * Six ways a position can be set, with NONE meaning no method.
 */
package com.belveria.location;

public enum PositionMethod {
	NONE, AT_GPS, AT_MAP_CENTER, AT_FINGER, AT_COORDINATES, AT_LONG_PRESS
}
