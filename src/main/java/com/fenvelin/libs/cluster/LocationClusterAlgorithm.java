/*
 * Adds a zoom-aware fit to the generic clustering base, mapping each location centroid to the data
 * points it groups.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.math.cluster.ClusterAlgorithm;
import com.fenvelin.libs.math.cluster.DataPoint;

import java.util.List;
import java.util.Map;

public abstract class LocationClusterAlgorithm extends  ClusterAlgorithm {
	
	public abstract Map<LocationCentroid, List<DataPoint>> fit(List<DataPoint> dataNodes, int zoom);

}
