/*
 * Builds a multi-zoom ClusterModel of map markers from a list of geolocated items. assemble gives
 * each item its own marker at the top two zoom levels. If clustering is enabled, it then works
 * down one zoom at a time, feeding the previous level's clusters back into
 * GreedyLocationClusterAlgorithm so that each level merges the one above it. buildMarkers turns
 * each cluster into a counted circle marker, or turns a single plain item into a marker with that
 * item's icon. Item icons are looked up in mCachedIcons under the key string built by
 * getIconUrlForCatalogObject.
 */
package com.belveria.maps.cluster;

import android.graphics.Bitmap;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.cluster.ClusterModel;
import com.fenvelin.libs.cluster.GreedyLocationClusterAlgorithm;
import com.fenvelin.libs.cluster.LocationCentroid;
import com.fenvelin.libs.cluster.LocationClusterAlgorithm;
import com.fenvelin.libs.cluster.LocationDataPoint;
import com.fenvelin.libs.data.CatalogObject;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.math.cluster.DataPoint;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.Geolocalizable;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.DPI;
import com.belveria.data.Place;
import com.belveria.data.STCatalogObject;
import com.belveria.data.STCatalogObjectOwner;
import com.belveria.data.Trail;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;
import com.belveria.maps.utils.MarkerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidClusterModelAssembler {
	private GMap	mMap;
	private ClusterModel								mModel;

	/**
	 * Highest zoom level in the model; the levels built run from this value down to 1.
	 */
	private int mMaxZoom;
	/**
	 * Bitmaps keyed by the strings that getIconUrlForCatalogObject returns; setCachedIcons
	 * replaces the whole map.
	 */
	private HashMap<String, Bitmap>						mCachedIcons	= new HashMap<String, Bitmap>();
	/**
	 * When false, every level below the top two reuses the unclustered top-level markers.
	 */
	private boolean                                     mEnabled        = true;

	public AndroidClusterModelAssembler(GMap map, int maxZoom) {
		mMap = map;
		mMaxZoom = maxZoom;
		mCachedIcons = new HashMap<String, Bitmap>();
	}
	
	/**
	 * Keeps the given map itself, so entries the caller adds later are seen by later lookups.
	 */
	public void setCachedIcons(HashMap<String, Bitmap> icons) {
		mCachedIcons = icons;
	}


	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	/**
	 * Each call starts a new model and overwrites mModel. With mMaxZoom 18, levels 18 and 17 get
	 * one marker per item, and levels 16 down to 1 get clustered or copied markers, for 18 levels
	 * in all.
	 */
	public ClusterModel assemble(List<Geolocalizable> items) {
		mModel = new ClusterModel(mMaxZoom);
		
		// The two highest zoom levels show every item without clustering
		ArrayList<Geolocalizable> rest = new ArrayList<Geolocalizable>(items);
		Map<LocationCentroid, List<DataPoint>> allClusters = new HashMap<>();
		// An empty cluster map makes buildMarkers emit exactly one item marker for each element of
		// rest.
		ArrayList<Geolocalizable> markers = buildMarkers(allClusters, rest, mMaxZoom);
		mModel.makeClusterForZoomLevel(mMaxZoom, markers);
		mModel.makeClusterForZoomLevel(mMaxZoom - 1, markers);
		// If mMaxZoom is below 3, zoom starts below 1 and neither loop below runs.
		int zoom = mMaxZoom - 2;
		
		if(mEnabled) {
			// Then make progressive over-clustering
			LocationClusterAlgorithm algo = new GreedyLocationClusterAlgorithm();
			Map<LocationCentroid, List<DataPoint>> clusters = null;



			for(; zoom >= 1; zoom --) {
				ArrayList<DataPoint> input = new ArrayList<>();
				// The first pass clusters the raw items. Later passes cluster the centroids from
				// the level above, so groups can only merge as zoom falls.
				if(clusters == null) {
					for(Geolocalizable item : rest) {
						Location location = new Location(item.getLatitude(), item.getLongitude());
						input.add(new LocationDataPoint(location, item));
					}
				} else {
					ArrayList<LocationCentroid> keysBackup = new ArrayList<>(clusters.keySet());
					for (LocationCentroid key : keysBackup) {
						List<DataPoint> datasForKey = clusters.get(key);
						// Centroid coordinates are read as y for latitude and x for longitude.
						double y = key.getCoordinates().get("y");
						double x = key.getCoordinates().get("x");
						Location location = new Location();
						location.setLatitude(y);
						location.setLongitude(x);
						// The count totals the underlying items, so a centroid merging centroids
						// of counts 3 and 4 gets 7, not 2.
						int countForKey = computeCountNodesForDataNodes(datasForKey);
						key.setCount(countForKey);
						Object obj = ((LocationDataPoint) datasForKey.get(0)).getNode();
						// A group that still stands for one catalog object is passed on as that
						// object rather than as a centroid, so it keeps its own icon at the next
						// level.
						if(countForKey == 1 && obj instanceof STCatalogObject) {
							input.add(new LocationDataPoint(location, obj));
						} else {
							input.add(new LocationDataPoint(location, key));
						}
					}
				}
				clusters = algo.fit(input, zoom);
				// With an empty rest list, every marker at this level comes from the clusters.
				markers = buildMarkers(clusters, new ArrayList<Geolocalizable>(), zoom);
				mModel.makeClusterForZoomLevel(zoom, markers);
			}
		} else {
			for(; zoom >= 1; zoom --) {
				mModel.makeClusterForZoomLevel(zoom, markers);
			}
		}
		
		return mModel;
	}

	/**
	 * Returns the cluster markers first, then item markers for rest and for every single-member
	 * cluster whose node is a plain Geolocalizable. Each item in that second group is cast to
	 * STCatalogObject.
	 */
	private ArrayList<Geolocalizable> buildMarkers(Map<LocationCentroid, List<DataPoint>> clusters, ArrayList<Geolocalizable> rest, int zoom) {
		ArrayList<Geolocalizable> markers = new ArrayList<>();
		ArrayList<LocationCentroid> keysBackup = new ArrayList<>(clusters.keySet());
		ArrayList<Geolocalizable> objectsBackup = new ArrayList<>(rest);

		for(int i = 0; i < keysBackup.size(); i++) {
			LocationCentroid key = keysBackup.get(i);
			List<DataPoint> datasForKey = clusters.get(key);
			// A single-member cluster whose node is a centroid still gets a circle marker, because
			// it stands for several items.
			if(datasForKey.size() == 1) {
				Object node = ((LocationDataPoint)datasForKey.get(0)).getNode();
				if (node instanceof Geolocalizable && !(node instanceof LocationCentroid)) {
					objectsBackup.add((Geolocalizable) node); // Data point node contains directly the CatalogObject
							continue;
						}
			}
			// The zoom to jump to when this cluster is tapped or expanded is stored on the marker
			// as targetZoom.
			int bestZoom = key.findZoomLevelForDivision(zoom);
			int count = computeCountNodesForDataNodes(datasForKey);
			GMarker marker = buildClusterMarker(key, count, bestZoom);
			markers.add(new MarkerWrapper(marker));
		}

		// Takes all objects and build a marker
		for (int i=0; i<objectsBackup.size(); i++) {
			STCatalogObject mv = (STCatalogObject) objectsBackup.get(i);
			GMarker marker = buildCatalogObjectMarker(mv);
			markers.add(new MarkerWrapper(marker));
		}

		return markers;
	}

	/**
	 * Adds a centroid's own count for centroid nodes and adds 1 for any other LocationDataPoint;
	 * DataPoints of other types add nothing. For example, a centroid of count 5 plus two items
	 * gives 7.
	 */
	private int computeCountNodesForDataNodes(List<DataPoint> datasForKey) {
		int count = 0;
		for(DataPoint node : datasForKey) {
			if(node instanceof LocationDataPoint) {
				LocationDataPoint np = (LocationDataPoint)node;
				if (np.getNode() instanceof LocationCentroid)
					count += ((LocationCentroid) np.getNode()).getCount();
				else
					count += 1;
			}
		}
		return count;
	}

	/**
	 * Draws a 60 dp circle in white and the primary colour showing the count, centred on the
	 * centroid. The circle sits at z-index 600 with callout and auto-pan off.
	 */
	private GMarker buildClusterMarker(LocationCentroid centroid, int count, int targetZoom) {
		GMarker marker = mMap.getMarkerFactory().newMarker();
		marker.setAttribute("node", centroid);
		marker.setAttribute("targetZoom", targetZoom);
		final double y = centroid.getY();
		final double x = centroid.getX();
		marker.setPosition(new GLatLng(y, x));
		Bitmap icon = DisplayableBitmapStore.drawFillCircle(DPI.toPixels(60.0F),
				App.getGlobalResources().getColor(android.R.color.white),
                App.getGlobalResources().getColor(R.color.colorPrimary), count);

		marker.setIcon(icon);
		marker.setCalloutEnabled(false);
		marker.setAutoPan(false);
		marker.setAnchor(0.5, 0.5);
		marker.setZIndex(600);
		return marker;
	}
	
	/**
	 * Trails are anchored at the bottom centre and placed by getLatitude/getLongitude. Places are
	 * anchored at the bottom left and placed by getLocation. Both store the object under "node";
	 * any other type gives null.
	 */
	private GMarker buildCatalogObjectMarker(STCatalogObject object) {
		if(object instanceof Trail) {
			Trail trail = (Trail)object;
			GMarker marker = mMap.getMarkerFactory().newMarker();
			marker.setTitle(trail.getTitle());
			marker.setCalloutEnabled(false);
			marker.setAttribute("node", trail);
			marker.setPosition(new GLatLng(object.getLatitude(), object.getLongitude()));
			marker.setAutoPan(false);
			// A key absent from the cache yields a null icon.
			Bitmap icon = mCachedIcons.get(getIconUrlForCatalogObject(object));
			marker.setIcon(icon);
			marker.setAnchor(0.5, 1.0);
			return marker;

		} else if( object instanceof Place) {
			Place place = (Place)object;
			GMarker marker = mMap.getMarkerFactory().newMarker();
			marker.setTitle(place.getTitle());
			marker.setAttribute("node", place);
			marker.setPosition(new GLatLng(object.getLocation().getLatitude(), object.getLocation().getLongitude()));
			Bitmap icon = mCachedIcons.get(getIconUrlForCatalogObject(object));
			marker.setIcon(icon);
			marker.setAnchor(0.0, 1.0);
			return marker;

		}
		return null;
	}

	/**
	 * For trails, the key is the category icon URL, or the default trail drawable, followed by "#"
	 * and a colour chosen by the author's label. The same icon in two colours therefore gives two
	 * keys. For places, the key is the symbol URL, then the category icon, then the default place
	 * drawable, with no colour suffix.
	 */
	private String getIconUrlForCatalogObject(CatalogObject object) {
		if(object instanceof Trail) {
			Trail trail = (Trail)object;
			if(trail.getMainCategory() == null) {
				String res = "android.resource://com.fenvelin/drawable/" + AndroidUtils.getResourceNameFromResourceId(com.fenvelin.apps.belveria.R.drawable.class, com.fenvelin.apps.belveria.R.drawable.ic_trail_sity_black_24dp);
				int color = App.getGlobalResources().getColor(R.color.colorPrimary);
				// Labels 1 to 3 pick label colours; any other label keeps the primary colour.
				switch (((STCatalogObjectOwner) object.getAuthor()).getLabel()) {
					case 1:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelPro);
						break;
					case 2:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelGuidePlus);
						break;
					case 3:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelGuide);
						break;
				}
				res =  res + "#" + color;
				return res;
			}
			String s = trail.getMainCategory().getIconUrl();
			// An empty category icon URL falls back to the default trail drawable before the
			// colour suffix is added, for example "<url>#<colour int>".
			if (s.equals(""))
				s = "android.resource://com.fenvelin/drawable/" + AndroidUtils.getResourceNameFromResourceId(com.fenvelin.apps.belveria.R.drawable.class, com.fenvelin.apps.belveria.R.drawable.ic_trail_sity_black_24dp);

				int color = App.getGlobalResources().getColor(R.color.colorPrimary);
				switch (((STCatalogObjectOwner) object.getAuthor()).getLabel()) {
					case 1:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelPro);
						break;
					case 2:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelGuide);
						break;
					case 3:
						color = App.getGlobalResources().getColor(com.fenvelin.apps.belveria.R.color.colorLabelGuidePlus);
						break;
				}
			s = s + "#" + color;

			return s;
		} else if(object instanceof Place) {
			Place p = (Place) object;
			String url = p.getSymbolUrl();
			// A null or empty value at each step moves on to the next fallback.
			if(url == null || (url.equals(""))) {
				if(p.getMainCategory() != null) {
					url = p.getMainCategory().getIconUrl();
				}
			}
			if(url == null || url.equals("")) {
				url = "android.resource://com.fenvelin/drawable/" + AndroidUtils.getResourceNameFromResourceId(com.fenvelin.apps.belveria.R.drawable.class, com.fenvelin.apps.belveria.R.drawable.ic_place_sity_white_24dp);
			}
			return url;
		}
		return null;
	}
}
