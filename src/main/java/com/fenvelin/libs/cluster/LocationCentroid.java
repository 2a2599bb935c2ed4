package com.fenvelin.libs.cluster;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.math.cluster.Centroid;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.util.Geolocalizable;

import java.util.HashMap;
import java.util.Map;

/**
 * A cluster centre whose x is longitude and y is latitude.
 */
public class LocationCentroid extends Centroid implements Geolocalizable {
	
	public LocationCentroid() {
		super(new HashMap<>());
	}

	public LocationCentroid(Map<String, Double> coordinates) {
		super(coordinates);
	}

	public Location getLocation() {
		return new Location(getY(), getX());
	}

	@Override
	public Double getLatitude() {
		return getY();
	}

	@Override
	public Double getLongitude() {
		return getX();
	}
	
	/**
	 * Compute the zoom level at which each children will be alone for the first time.
	 * @param nodesZoom zoom level of this centroid's nodes
	 * @return the zoom level at which the children get separated
	 */
	public int findZoomLevelForDivision(int nodesZoom) {
		// With no children the centroid never splits further than its own level.
		if(children.isEmpty()) {
			return nodesZoom;
		}else if(children.size() > 1) {
			// Several children separate at the next finer level.
			return nodesZoom+1;
		}else {
			for(DataPoint p : children) {
				if(!(p instanceof LocationDataPoint)) continue;
				LocationDataPoint l = (LocationDataPoint)p;
				Object o = l.getNode();
				if(o instanceof LocationCentroid) {
					// A single nested centroid is followed one level finer until a split or a raw
					// point is found.
					return ((LocationCentroid)o).findZoomLevelForDivision(nodesZoom+1);
				}else {
					return nodesZoom;
				}
			}
		}
		return nodesZoom;
	}

}
