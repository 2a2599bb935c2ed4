/*
 * Clusters with the tiled algorithm at exactly one zoom level and with the greedy algorithm at
 * every other level. The greedy algorithm uses this class's own per-level radius table.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.math.cluster.Centroid;
import com.fenvelin.libs.math.cluster.DataPoint;

import java.util.List;
import java.util.Map;

public class FusedLocationClusterAlgorithm extends LocationClusterAlgorithm {
	
	private TiledLocationClusterAlgorithm mTiledAlgorithm;
	private GreedyLocationClusterAlgorithm mGreedyAlgorithm;
	private int mTiledLimit;
	
	public FusedLocationClusterAlgorithm(int tiledLimit) {
		mTiledLimit = tiledLimit;
		mTiledAlgorithm = new TiledLocationClusterAlgorithm();
		// search radius in meters per zoom level
		float[] scales = new float[] {
				0f,//0
				202500f,//1
				1050000f,//2
				570000f,//3
				300000f,//4
				165000f,//5
				102000f,//6
				51000f,//7
				25500f,//8
				13500f,//9
				8250f,//10
				2900f,//11
				1500f,//12
				800f,//13
				450f,//14
				250f,//15
				150f,//16
				75f,//17
				0f//18
		};
		mGreedyAlgorithm = new GreedyLocationClusterAlgorithm(scales);
	}

	@Override
	public Map<LocationCentroid, List<DataPoint>> fit(List<DataPoint> dataNodes, int zoom) {
		// Only an exact match uses tiles. Every other zoom, above or below the limit, goes to the
		// greedy algorithm.
		if(zoom == mTiledLimit) {
			return mTiledAlgorithm.fit(dataNodes, zoom);
		}else{
			return mGreedyAlgorithm.fit(dataNodes, zoom);
		}
	}

	@Override
	public Map<Centroid, List<DataPoint>> fit(List<DataPoint> dataNodes) {
		return null;
	}

}
