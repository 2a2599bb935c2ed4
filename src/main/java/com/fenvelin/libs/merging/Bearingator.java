/*
 * Bearing from (x1, y1) to (x2, y2), in units each implementation chooses.
 */
package com.fenvelin.libs.merging;

public interface Bearingator
{	
	public abstract double bearing(double x1, double y1, double x2, double y2);
}
