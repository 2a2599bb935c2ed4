package com.fenvelin.libs.math.cluster;

import java.util.List;
import java.util.Map;

/**
 * Groups data points into clusters, each keyed by its centroid.
 */
public abstract class ClusterAlgorithm {

    public abstract Map<Centroid, List<DataPoint>> fit(List<DataPoint> dataNodes);
}
