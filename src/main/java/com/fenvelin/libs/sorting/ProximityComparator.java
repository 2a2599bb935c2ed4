/*
 * Orders located objects by straight distance from a reference point that is fixed when the
 * comparator is built. Objects that lack either coordinate sort after all located ones, or before
 * them when the order is inverted.
 */
package com.fenvelin.libs.sorting;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.util.Geolocalizable;

import java.util.Comparator;

public class ProximityComparator
implements Comparator<Geolocalizable>
{
	
	private boolean mInvertedWay;
	private double mLatitude;
	private double mLongitude;
	
	public ProximityComparator(double latitude, double longitude, boolean invertedWay){
		mInvertedWay = invertedWay;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public int compare(Geolocalizable lhs, Geolocalizable rhs) {
		int r = mInvertedWay ? -1 : 1;
		// An item missing either coordinate counts as unlocated. Two unlocated items are equal,
		// and one unlocated item goes after a located one when r is 1.
		if(lhs.getLatitude() == null || lhs.getLongitude() == null){
			if(rhs.getLatitude() == null || rhs.getLongitude() == null) return 0;
			else return r;
		} else {
			if(rhs.getLatitude() == null || rhs.getLongitude() == null) return -1 * r;
		}
		
		double dist1 = GeoUtils.distanceBetween(mLatitude, mLongitude, lhs.getLatitude(), lhs.getLongitude());
		double dist2 = GeoUtils.distanceBetween(mLatitude, mLongitude, rhs.getLatitude(), rhs.getLongitude());
		// Exact ties give 0. Otherwise the farther item gets r, so with r = 1 the nearest items
		// come first.
		if(dist1 == dist2) return 0;
		return (dist1 > dist2) ? r : -1 * r;
	}

}
