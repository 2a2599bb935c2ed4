/*
 * Greedily clusters data points around each not-yet-grouped point in input order. Every point goes
 * into an STR-tree, each seed's search radius in meters is turned into degrees, and the tree is
 * queried with the buffer's bounding box. Whatever remains unclaimed becomes one cluster keyed by
 * its JTS centroid. processedNodes is the shared state that keeps a point from joining two
 * clusters.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.math.cluster.Centroid;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.util.GLog;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GreedyLocationClusterAlgorithm extends LocationClusterAlgorithm {
	
	//search radius in meters per zoom level: the higher, the wider the groups
	public static float[] DISTANCE_FACTORS_PER_LEVEL = new float[] {
		0f,//0
		135000f,//1
		700000f,//2
		380000f,//3
		200000f,//4
		110000f,//5
		68000f,//6
		34000f,//7
		17000f,//8
		9000f,//9
		5500f,//10
		2900f,//11
		1500f,//12
		800f,//13
		450f,//14
		250f,//15
		150f,//16
		75f,//17
		0f//18 
	};

	/**
	 * This table is indexed directly by zoom, so a zoom must lie within its length.
	 */
	private float[] mScales;
	
	private GeometryFactory mGF = new GeometryFactory();

	public GreedyLocationClusterAlgorithm() {
		mScales = DISTANCE_FACTORS_PER_LEVEL;
	}

	public GreedyLocationClusterAlgorithm(float[] scales) {
		mScales = scales;
	}

	private double metersToDecimalDegrees(double meters, double latitude){
		// The conversion divides by the cosine of the latitude. 150 m at latitude 0 is about
		// 0.00135 degrees, and at latitude 60 it doubles to about 0.0027. Near the poles the
		// result grows very large.
		return meters/(111320d*Math.cos(latitude*(Math.PI/180d)));
	}

	@Override
	public Map<LocationCentroid, List<DataPoint>> fit(List<DataPoint> dataNodes, int zoom) {

		float scale = mScales[zoom];
		// The index is built once per call from all input nodes. Claimed nodes stay in the tree
		// and are filtered out after each query.
		SpatialIndex spatialIndex = buildSpatialIndex(new ArrayList<>(dataNodes));
		
		//copy data nodes to local mutable list
		ArrayList<DataPoint> unprocessedNodes = new ArrayList<>(dataNodes);
		ArrayList<DataPoint> processedNodes = new ArrayList<>();

		// LinkedHashMap keeps the clusters in the order their seeds were visited.
		LinkedHashMap<LocationCentroid, List<DataPoint>> clusters = new LinkedHashMap<>();

		for(int i=0 ; i<unprocessedNodes.size() ; i++) {
			DataPoint unprocessedNode = unprocessedNodes.get(i);
			// Membership tests use the list's equals checks, so every check scans all claimed
			// nodes so far.
			if(processedNodes.contains(unprocessedNode)) continue;
			Point nodePosition = fromDataNode(unprocessedNode);
			Polygon searchPolygon = buildPolygonOfSearch(nodePosition, scale);
			Envelope searchEnvelope = searchPolygon.getEnvelopeInternal();
			// The STR-tree query returns every node whose point lies in the buffer's bounding box.
			// The effective search area is therefore a square, not a circle.
			List<DataPoint> nodesInPolygon = spatialIndex.query(searchEnvelope);

			//remove already processed nodes
			for(int j=0 ; j<nodesInPolygon.size() ; j++) {
				DataPoint candidateNode = nodesInPolygon.get(j);
				if(processedNodes.contains(candidateNode)) {
					// The index is stepped back after the removal so the element shifted into slot
					// j is not skipped.
					nodesInPolygon.remove(j);
					j--;
					continue;
				}
			}

			Point centroid = centroidFromNodes(nodesInPolygon);
			// The seed lies inside its own search box, so a non-empty result always contains at
			// least the seed.
			if(!centroid.isEmpty()) {
				Map<String, Double> centroidFeatures = new HashMap<>();
				centroidFeatures.put("x", centroid.getX());
				centroidFeatures.put("y", centroid.getY());
				LocationCentroid locationCenter = new LocationCentroid(centroidFeatures);
				for(DataPoint nodeInPolygon : nodesInPolygon) {
					locationCenter.addChild(nodeInPolygon);
				}
				clusters.put(locationCenter, nodesInPolygon);
				// The seed is added explicitly as well, which keeps it marked even if the query
				// did not return it.
				processedNodes.addAll(nodesInPolygon);
				processedNodes.add(unprocessedNode);
			}
		}
		GLog.d(this, "GreedyCluster pass at z"+zoom+": "+clusters.size()+" clusters");
		return clusters;
	}

	private SpatialIndex buildSpatialIndex(List<DataPoint> listContents) {
		SpatialIndex spatialIndex = new STRtree();

		for(int p=0 ; p<listContents.size() ; p++) {
			DataPoint dp = listContents.get(p);
			Point jtsP = fromDataNode(dp);
			spatialIndex.insert(jtsP.getEnvelopeInternal(), dp);
		}
		return spatialIndex;
	}

	private Point fromDataNode(DataPoint dp) {
		double latitude = dp.getFeatures().get("y");
		double longitude = dp.getFeatures().get("x");
		// JTS coordinates are (x, y), so longitude goes first.
		Point jtsP = mGF.createPoint(new Coordinate(longitude, latitude));
		jtsP.setSRID(4326);
		return jtsP;
	}

	private Point centroidFromNodes(List<DataPoint> nodes) {
		Point[] points = new Point[nodes.size()];
		for(int i = 0 ; i<nodes.size() ; i++) {
			points[i] = fromDataNode(nodes.get(i));
		}
		MultiPoint mp = mGF.createMultiPoint(points);
		Point centroid = mp.getCentroid();
		return centroid;
	}

	private Polygon buildPolygonOfSearch(Point position, double metersToSearchRadius) {
		// The second argument sets 4 segments per quarter circle for the buffer polygon. Only its
		// envelope is used.
		return (Polygon)position.buffer(metersToDecimalDegrees(metersToSearchRadius, position.getY()), 4);
	}

	@Override
	public Map<Centroid, List<DataPoint>> fit(List<DataPoint> dataNodes) {
		throw new IllegalArgumentException("Not applicable for Supercluster algorithm");
	}

}
