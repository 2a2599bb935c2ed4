/*
 * Clusters data points by the Web Mercator map tile that contains them at the given zoom, giving
 * one cluster per occupied tile. Each cluster's position is the tile's center, not the mean of its
 * points, and no children are attached. Tile equality and hashing on (x, y, z) let the HashMap
 * gather points that share a tile. The output order of clusters is unspecified.
 */
package com.fenvelin.libs.cluster;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.math.cluster.Centroid;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiledLocationClusterAlgorithm extends LocationClusterAlgorithm {

	@Override
	public Map<LocationCentroid, List<DataPoint>> fit(List<DataPoint> dataNodes, int zoom) {
		HashMap<LocationCentroid, List<DataPoint>> out = new HashMap<LocationCentroid, List<DataPoint>>();
		HashMap<Tile, List<DataPoint>> tiled = new HashMap<Tile, List<DataPoint>>();
		for(DataPoint dp : dataNodes) {
			double longitude = dp.getFeatures().get("x");
			double latitude = dp.getFeatures().get("y");
			Location l = new Location(latitude, longitude);
			Tile tile = tileForLocation(l, zoom);

			// The first point on a tile creates its list, and later points on the same tile append
			// to it.
			if(tiled.get(tile) == null) {
				List<DataPoint> onTile = new ArrayList<DataPoint>();
				onTile.add(dp);
				tiled.put(tile, onTile);
			}else{
				tiled.get(tile).add(dp);
			}
		}
		for(Tile t : tiled.keySet()) {
			Map<String, Double> centroidFeatures = new HashMap<String, Double>();
			centroidFeatures.put("x", t.getCenter().getLongitude());
			centroidFeatures.put("y", t.getCenter().getLatitude());
			LocationCentroid gc = new LocationCentroid(
					centroidFeatures);
			out.put(gc, tiled.get(t));
		}
		GLog.d(this, "TiledCluster pass at z"+zoom+": "+out.size()+" clusters");
		return out;
	}

	public static Tile tileForLocation(Location pos, int zoom) {
		double lat_rad = Math.toRadians(pos.getLatitude());
		// n is 2^zoom, the number of tiles along each axis.
		long n = 1 << zoom;
		int xtile = (int) Math.floor( (pos.getLongitude() + 180) / 360 * n);
		// Example at zoom 1, for longitude 90 and latitude 0: x = floor(270/360*2) = 1, and since
		// log(tan 0 + 1/cos 0) = 0, y = floor(1/2*2) = 1.
		int ytile = (int) Math.floor( (1 - (Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI)) / 2 *n );
		return new Tile(xtile, ytile, zoom);
	}

	public static final class Tile {
		public int x;
		public int y;
		public int z;

		public Tile(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public Location getCenter() {
			// The +0.5 offsets move to the tile's middle. Tile (1,1,1) gives longitude 1.5*180-180
			// = 90 and latitude atan(sinh(-pi/2)), about -66.5.
			double decx = (this.x + 0.5) * (360.0/(1 << this.z)) - 180;
			double decy = Math.toDegrees (Math.atan (Math.sinh (Math.PI * (1 - 2 * (this.y + 0.5) / (1 << this.z)))));
			return new Location(decy, decx);
		}
		
		@Override
		public boolean equals(Object o) {
			Tile t2 = (Tile)o;
			return (x == t2.x && y == t2.y && z == t2.z);
		}
		
		@Override
		public int hashCode() {
			// The hash combines x, y and z so that tiles at different zooms with the same x and y
			// hash differently.
			int h = 17;
			h = h * 31 + x;
			h = h * 31 + y;
			h = h * 31 + z;
			return h;
		}
		
		public BBOX getBBOX() {
			BBOX out = new BBOX();
			int tmsX = x;
			int tmsY = y+1;
			final double count = Math.pow(2, z);
			out.xmin = tmsX * (360d/(1 << this.z)) - 180;
			out.ymin = Math.toDegrees (Math.atan (Math.sinh (Math.PI * (1 - 2 * (tmsY + 0d) / (1 << this.z)))));
			out.xmax = out.xmin + ( 360d/count);
			out.ymax = out.ymin + ( 360d/count);
			return out;
		}
	}

	@Override
	public Map<Centroid, List<DataPoint>> fit(List<DataPoint> dataNodes) {
		return null;
	}

}
