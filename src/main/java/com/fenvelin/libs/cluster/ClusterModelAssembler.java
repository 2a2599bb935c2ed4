/*
 * Builds a ClusterModel for zoom levels 1 to 18 from raw geolocated points. Levels 18 and 17 hold
 * the points unclustered. Each level from 16 down to 1 is clustered from the previous level's
 * centroids rather than from the raw points, so groups only merge as zoom decreases. Each data
 * point's node carries either the original element or an Integer count of the raw points it stands
 * for. mergeMarkers turns each clustering result into the level's display list.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.util.Geolocalizable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterModelAssembler {
	
	private ClusterModel mModel;
	private int mMaxZoom;
	
	/**
	 * Creates an assembler; the cluster model is built when assembling.
	 * @param maxZoom maximum zoom level
	 */
	public ClusterModelAssembler(int maxZoom) {
		mMaxZoom = maxZoom;
	}
	
	public void assemble(List<Geolocalizable> rawPoints) {
		// The model always gets 19 slots. Level 0 is never filled, so it reads back empty.
		mModel = new ClusterModel<Geolocalizable>(18);

        Map<LocationCentroid, List<DataPoint>> map = null;
        ArrayList<Geolocalizable> rawSortedList = new ArrayList<Geolocalizable>(rawPoints);

        // With an empty map, mergeMarkers returns just a copy of the raw list.
        ArrayList<Geolocalizable> z18Set = mergeMarkers(new HashMap<LocationCentroid, List<DataPoint>>(), rawSortedList);
        mModel.makeClusterForZoomLevel(18, z18Set);
        mModel.makeClusterForZoomLevel(17, z18Set);

        LocationClusterAlgorithm algorithm = new GreedyLocationClusterAlgorithm();
        // The map variable carries each pass's clusters into the next, lower zoom.
        for(int zoom=16 ; zoom >= 1 ; zoom--) {
            List<DataPoint> nodesForAlgorithm = new ArrayList<DataPoint>();
            // Only the first pass, at zoom 16, builds data points from raw elements, with each
            // element itself as the node.
            if(map == null) {
                for(Geolocalizable g : rawSortedList) {
                    Location location = new Location(g.getLatitude(), g.getLongitude());
                    DataPoint dataPoint = new LocationDataPoint(location, g);
                    nodesForAlgorithm.add(dataPoint);
                }
            }else {
                List<LocationCentroid> previousZoomCentroids = new ArrayList<LocationCentroid>(map.keySet());
                for(LocationCentroid centroid : previousZoomCentroids) {
                    List<DataPoint> nodesToCluster = map.get(centroid);
                    double latitude = centroid.getCoordinates().get("y");
                    double longitude = centroid.getCoordinates().get("x");
                    Location location = new Location();
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    // The count adds up Integer nodes by their value and counts other nodes as one
                    // each. A group holding an Integer 3 node and one raw point counts 4.
                    int countNodesInCurrentCentroid = computeCountNodesForDataNodes(nodesToCluster);
                    // A group of one raw point keeps its original element as the node, so
                    // mergeMarkers can still show that element alone at lower zooms.
                    if(countNodesInCurrentCentroid == 1 && !(((LocationDataPoint)nodesToCluster.get(0)).getNode() instanceof LocationCentroid)) {
                        DataPoint dataPoint = new LocationDataPoint(location, ((LocationDataPoint)nodesToCluster.get(0)).getNode());
                        nodesForAlgorithm.add(dataPoint);
                    }else {
                        // Otherwise the group collapses into a single point at the centroid whose
                        // node is its total raw count.
                        DataPoint dataPoint = new LocationDataPoint(location, countNodesInCurrentCentroid);
                        nodesForAlgorithm.add(dataPoint);
                    }
                }
            }

            map = algorithm.fit(nodesForAlgorithm, zoom);

            // An empty isolated list is passed here, so only the clusters from this pass are
            // shown.
            ArrayList<Geolocalizable> mergedZoomSet = mergeMarkers(map, new ArrayList<>());
            mModel.makeClusterForZoomLevel(zoom, mergedZoomSet);

        }
	}

    private ArrayList<Geolocalizable> mergeMarkers(Map<LocationCentroid, List<DataPoint>> markersToMerge, ArrayList<Geolocalizable> notToCluster) {
        ArrayList<Geolocalizable> effectivePoints = new ArrayList<Geolocalizable>();
        List<LocationCentroid> centroids = new ArrayList<LocationCentroid>(markersToMerge.keySet());
        ArrayList<Geolocalizable> isolatedPoints = new ArrayList<Geolocalizable>(notToCluster);
        // A centroid with one member whose node is a Geolocalizable is replaced by that element.
        // All other centroids, including single Integer-count groups, are shown as centroids.
        nextCentroid:for(int c=0 ; c<centroids.size() ; c++) {
            LocationCentroid centroid = centroids.get(c);
            List<DataPoint> points = markersToMerge.get(centroid);
            if(points.size() == 1){
                Object potentialGeoP = ((LocationDataPoint)points.get(0)).getNode();
                if(potentialGeoP instanceof Geolocalizable) {
                    isolatedPoints.add((Geolocalizable)potentialGeoP);
                    continue nextCentroid;
                }
            }
            computeCountNodesForDataNodes(points);
            effectivePoints.add(centroid);
        }

        // Isolated points are appended after all centroids, so centroids come first in each
        // level's list.
        for(int p=0 ; p < isolatedPoints.size() ; p++) {
            effectivePoints.add(isolatedPoints.get(p));
        }

        return effectivePoints;
    }
	
	/**
	 * Counts raw points, with a node holding an aggregated Integer count treated as that count.
	 */
	private int computeCountNodesForDataNodes(List<DataPoint> nodes) {
		int count = 0;
		for(DataPoint node : nodes) {
			if(node instanceof LocationDataPoint) {
				LocationDataPoint ld = (LocationDataPoint)node;
				// Nodes that are not LocationDataPoint are not counted at all.
				if(!(ld.getNode() instanceof Integer)) {
					count++;
				}else{
					count += ((Integer)ld.getNode()).intValue();
				}
			}
		}
		return count;
	}

}
