/*
 * Supplies a heading as a double together with a flag telling whether the source is active.
 */
package com.fenvelin.libs.maps;

/**
 * A source of headings, in degrees, that a map can follow.
 */
public interface GOrientationSource {

	double getOrientation();

	boolean isEnabled();
}
