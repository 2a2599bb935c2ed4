/*
 * Keeps one map marker per place returned by an asynchronous places query, limited to the visible
 * map area and to a filter rebuilt from saved criteria. The constructor reads the visibility
 * preference and stores the filter, and setMap registers the layer with both the map and the data
 * manager. After that, camera changes reach updatePlacesFromDatabase, which calls applyFilter to
 * send the query, and the reply comes back through onRequestSuccess into setPlaces. setPlaces
 * compares the reply with the markers already shown, by place ID. mPOIS is the shared state
 * linking each Place to its marker, and the methods that read or rebuild it are synchronized on
 * the layer.
 */
package com.belveria.maps.dynamical.layers;

import android.net.Uri;
import android.view.MotionEvent;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.ui.R;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.data.CatalogObjectType;
import com.belveria.data.Filter;
import com.belveria.data.Place;
import com.belveria.data.User;
import com.belveria.data.UserAuth;
import com.belveria.data.filters.FilterCriteriaElementBBOX;
import com.belveria.data.filters.FilterCriteriaElementOwner;
import com.belveria.data.managers.AppDataManager;
import com.belveria.maps.utils.PicassoMarker;
import com.belveria.utils.FilterSerializer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacesLayer extends ObjectLayer implements GMapListener, DataManagerListener {
	/**
	 * Tags the places query so that onRequestSuccess can tell its reply apart; it handles no other
	 * request ID.
	 */
	private final static int REQUEST_PLACES_FOR_MAP = 498;

	// The POIS markers that are displayed on the map, associated with the Place object they represent
	private HashMap<Place, GMarker> mPOIS = new HashMap<Place, GMarker>();
	// The old position (of the camera) of the map
	private GCameraPosition mOldCamera = null;
	// The current bounding box of the bounds displayed on the map.
	private BBOX mCurBBOX;
	// The current zoom of the map
	private float mCurZoom;
	// Whether markers should be hidden or visible
	private boolean mHideMarkers;
	// The IDs that should not be displayed on the map when places are added.
	private List<Long> mExcludedIDs = new ArrayList<Long>();

	// The filter that will be used to determine which places should be displayed on map
	private Filter mFilter;

	//The minimum zoom level that triggers loading of new places when panning. Below that, we just do nothing
	private static final int MIN_ZOOM = 7;

	public PlacesLayer() {
		super();

		setName(getClass().getName());

		// The preference defaults to true (places displayed), so markers are visible unless the
		// user turned them off.
		mHideMarkers = !App.getPreferences().getBoolean("app.logic.displayUserPlaces", true);

		// No map is attached yet, so applyFilter returns at its map check and only the filter is
		// stored here.
		updateFilterFromFile();
	}

	/**
	 * Associates a GMap with the layer
	 *
	 * @param map GMap
	 * @see ObjectLayer#setMap(GMap)
	 */
	@Override
	public void setMap(GMap map) {
		// Listeners are added only when a map is attached to a layer that had none, and removed
		// only when the map is set to null.
		if ((map != null) && (getMap() == null)) {
			// mCurZoom is the zoom that updateMarkersVisibility compares with the map's zoom to
			// detect a crossing of MIN_ZOOM.
			mCurZoom = (float) map.getZoom();
			mCurBBOX = map.getBBOX();

			map.addListener(PlacesLayer.this);
			AppDataManager.instance().addListener(PlacesLayer.this);
		} else if ((map == null) && (getMap() != null)) {
			getMap().removeListener(PlacesLayer.this);
			AppDataManager.instance().removeListener(PlacesLayer.this);
		}

		// The base call runs last, so getMap() in the conditions above still returns the previous
		// map.
		super.setMap(map);
	}

	//@formatter:off
	//--------------------------------------------------//
	//-------------------- FILTER ----------------------//
	//==================================================//
	//@formatter:on
	//==================================================
	public Filter getFilter() {
		return mFilter;
	}

	public void setFilter(Filter filter) {
		mFilter = filter;
		applyFilter();
	}

	public void applyFilter() {
		// Without a map, or below MIN_ZOOM, no query is sent and the markers already shown stay as
		// they are.
		if (getMap() == null) return;

		if (getMap().getZoom() < MIN_ZOOM) {
			return;
		}

		// The stored filter is left unchanged; a new one copies its criteria and adds a bounding
		// box of the visible area, so results are limited to what is on screen.
		Filter f = new Filter("custom", "place");

		ArrayList<FilterCriteriaElement> criterias = new ArrayList<FilterCriteriaElement>();
		criterias.addAll(mFilter.getCriterias());

		BBOX bbox = getMap().getBBOX();
		criterias.add(new FilterCriteriaElementBBOX(CatalogObjectType.Place, bbox));
		f.setCriterias(criterias);

		// The query runs asynchronously; its result arrives later in onRequestSuccess under the
		// same request ID.
		AppDataManager.instance().asyncPlacesForMap(REQUEST_PLACES_FOR_MAP, f.buildForQueryFilter());
	}

	//@formatter:off
	//------------------------------------------------------//
	//---------------------- PLACES ------------------------//
	//======================================================//
	//@formatter:on
	//======================================================
	public synchronized void setPlaces(ArrayList<Place> places) {
		// toRemove starts as every place currently shown, and each incoming match is taken out of
		// it. For example, with IDs 1, 2 and 3 shown and a result of 2, 3 and 4, place 4 gets a
		// new marker, 2 and 3 are kept, and 1 is removed.
		ArrayList<Place> toRemove = getPlaces();

		for (Place p : places) {
			// Excluded places are skipped before matching, so an excluded place that is already
			// shown stays in toRemove and loses its marker.
			if (mExcludedIDs.indexOf(p.getID()) != -1) continue;
			// A match by ID keeps the existing Place object and marker, so a changed title or
			// position in the new result is not applied.
			Place pw = getPlaceIfAlreadyInList(toRemove, p);
			if (pw != null) {
				toRemove.remove(pw);
			} else {
				GMarker m = createMarkerForPlace(p);
				mPOIS.put(p, m);
				addMarker(m);
			}
		}

		for (Place p : toRemove) {
			GMarker m = mPOIS.get(p);
			mPOIS.remove(p);
			removeMarker(m);
		}
	}

	/**
	 * The list is newly built, so setPlaces can remove entries from it without touching mPOIS.
	 */
	public synchronized ArrayList<Place> getPlaces() {
		ArrayList<Place> places = new ArrayList<Place>();
		for (Map.Entry<Place, GMarker> entry : mPOIS.entrySet()) {
			places.add(entry.getKey());
		}

		return places;
	}

	//Sets whether markers should be displayed or not. If markers are hidden, they are not removed from layer
	//but the visibility property is just toggled.
	public void setMarkersHidden(boolean hidden) {
		mHideMarkers = hidden;
		// Forcing applies the flag to every marker, whatever the zoom.
		updateMarkersVisibility(true);
	}

	public boolean isMarkersHidden() {
		return mHideMarkers;
	}

	public void setExcludedIDs(List<Long> excludedIDs) {
		// Without a map the new list is not even stored.
		if (getMap() == null) return;

		mExcludedIDs = excludedIDs;
		// An empty list triggers a forced reload, so previously excluded places can return.
		// Otherwise setPlaces is run again on the current places, which drops the newly excluded
		// ones without sending a query.
		if (mExcludedIDs.isEmpty()) {
			updatePlacesFromDatabase(getMap().getCameraPosition(), true);
		} else {
			setPlaces(getPlaces());
		}
	}

	private void clear() {
		clearMarkers();
		mPOIS = new HashMap<Place, GMarker>();
	}

	public void updateFilterFromFile() {
		ArrayList<FilterCriteriaElement> criterias = FilterSerializer.restoreFilters("filters_places_map");
		// With no saved criteria, the filter falls back to the owner criterion alone.
		if (criterias.isEmpty()) {
			criterias.add(new FilterCriteriaElementOwner());
		}
		Filter filter = new Filter("custom", "places");
		filter.setCriterias(criterias);
		setFilter(filter);
	}

	//Places are reloaded only when forced, when the zoom changed, or when the camera moved more than 50 meters
	private void updatePlacesFromDatabase(GCameraPosition cameraPosition, boolean forceUpdate) {
		// With the zoom unchanged, this is the distance in meters between the old and new camera
		// targets. On the first call, or after any zoom change, it is 50000, so the test below
		// passes. For example, at the same zoom a 30 m move does not reload and an 80 m move does.
		double distanceRatio = ((mOldCamera != null) && (cameraPosition.zoom == mOldCamera.zoom)) ?
				GeoUtils.distanceBetween(cameraPosition.target.getLatitude(), cameraPosition.target.getLongitude(), mOldCamera.target.getLatitude(), mOldCamera.target.getLongitude())
				: 50000.0f;

		if ((forceUpdate) || (distanceRatio > 50.0f)) {
			applyFilter();
			// This must run before mCurZoom is updated, because it compares the map's zoom with
			// the previous value still held there.
			updateMarkersVisibility(false);
			// The zoom is truncated, so 6.8 is stored as 6.
			mCurZoom = (int) cameraPosition.zoom;
			// mOldCamera moves only when a reload happens, so small moves add up against the last
			// reload position.
			mOldCamera = cameraPosition;
		}
	}

	private GMarker createMarkerForPlace(Place p) {
		GMarker m = getMap().getMarkerFactory().newMarker();

		m.setTitle(p.getTitle());
		m.setAttribute("node", p);

		PicassoMarker picassoMarker = new PicassoMarker(m);
		User user = UserAuth.authenticatedUser();
		// Both branches use the same base color. The marker is inverted only when a logged-in user
		// sees a place written by another author.
		if((p.getAuthor() == null) || (user == null) || (p.getAuthor().getID() == user.getID()) ) {
			picassoMarker.setBaseColor(App.getGlobalResources().getColor(R.color.colorPrimary));
		} else {
			picassoMarker.setBaseColor(App.getGlobalResources().getColor(R.color.colorPrimary));
			picassoMarker.setInverted(true);
		}
		// The image loads asynchronously into the wrapper, and a bundled place drawable is used if
		// loading fails; the marker is added to the layer before the image arrives.
		Picasso.with(App.getApplication()).load(Uri.parse(p.getSymbolUrl())).error(com.fenvelin.apps.belveria.R.drawable.ic_place_black_48dp).into(picassoMarker);

		m.setPosition(new GLatLng(p.getLocation().getLatitude(), p.getLocation().getLongitude()));
		m.setZIndex(800);
		m.setAnchor(0.0, 1.0);
		m.setTitle(p.getTitle());
		m.setDescription("Voir les détails...");
		// Storing the wrapper as a marker attribute keeps a reference to it for as long as the
		// marker exists.
		m.setAttribute("picasso", picassoMarker);
		m.setCalloutEnabled(true);
		m.setAutoPan(false);
		m.setAlpha(0.8f);


		// New markers follow the hidden flag but not the zoom threshold.
		m.setVisible(!mHideMarkers);


		return m;
	}

	private synchronized void updateMarkersVisibility(boolean forceUpdateAll) {
		if (mPOIS == null) return;
		if (forceUpdateAll) {
			for (Map.Entry<Place, GMarker> entry : mPOIS.entrySet()) {
				GMarker m = entry.getValue();
				m.setVisible(!mHideMarkers);
			}
		} else {
			// Unless forced, visibility changes only when the zoom crosses MIN_ZOOM compared with
			// mCurZoom. Going from 8 to 6 hides every marker, going from 6 to 8 restores them
			// according to mHideMarkers, and moves within one side change nothing.
			if (getMap().getZoom() < MIN_ZOOM) {
				if (mCurZoom >= MIN_ZOOM) {
					for (Map.Entry<Place, GMarker> entry : mPOIS.entrySet()) {
						GMarker m = entry.getValue();
						m.setVisible(false);
					}
				}
			} else if (getMap().getZoom() >= MIN_ZOOM) {
				if (mCurZoom < MIN_ZOOM) {
					for (Map.Entry<Place, GMarker> entry : mPOIS.entrySet()) {
						GMarker m = entry.getValue();
						m.setVisible(!mHideMarkers);
					}
				}
			}
		}
	}

	/**
	 * The test uses the bounding box recorded in setMap; this class does not refresh it elsewhere.
	 */
	private boolean isOutside(GLatLng latLng) {
		return !mCurBBOX.contains(new Location(latLng.getLatitude(), latLng.getLongitude()));
	}

	//@formatter:off
	//--------------------------------------------------//
	//-------------------- UTILS -----------------------//
	//==================================================//
	//@formatter:on
	//==================================================
	private Place getPlaceIfAlreadyInList(List<Place> ps, Place p) {
		for (Place px : ps) {
			// Places count as the same when their IDs are equal, whatever their other fields.
			if (px.getID() == p.getID()) {
				return px;
			}
		}
		return null;
	}

	//@formatter:off
	//------------------------------------------------------//
	//------------------- ERASE CONTENT --------------------//
	//======================================================//
	//@formatter:on
	//======================================================
	@Override
	public void remove() {
		// Both listeners are detached before the base class removes the layer.
		if (getMap() != null) getMap().removeListener(this);
		AppDataManager.instance().removeListener(this);
		super.remove();
	}

	//@formatter:off
	//------------------------------------------------------//
	//------------------- MAP LISTENER ---------------------//
	//======================================================//
	//@formatter:on
	//======================================================

	@Override
	public void onCameraMove() {

	}

	@Override
	public void onCameraChange(GCameraPosition cameraPosition) {
		// Only camera changes lead to reloads; the other map callbacks here do nothing.
		updatePlacesFromDatabase(cameraPosition, false);
	}

	@Override
	public void onGPSLocationChange(android.location.Location location) {

	}

	@Override
	public void onInfoWindowClick(GVectorObject marker) {

	}

	@Override
	public void onMapClick(GLatLng latLng) {

	}

	@Override
	public void onMapDezoomed() {

	}

	@Override
	public void onMapError(int errorCode) {

	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onMapLongClick(GLatLng latLng) {

	}

	@Override
	public void onMapReady() {

	}

	@Override
	public void onMapTouched(MotionEvent event) {

	}

	@Override
	public void onMapZoomed() {

	}

	@Override
	public void onMarkerClick(GVectorObject marker) {

	}

	@Override
	public void onMarkerDrag(GVectorObject marker) {

	}

	@Override
	public void onMarkerDragEnd(GVectorObject marker) {

	}

	@Override
	public void onMarkerDragStart(GVectorObject marker) {

	}

	@Override
	public void onMarkerLongClick(GVectorObject marker) {

	}

	@Override
	public void onMarkerTrigger(GVectorObject marker) {

	}

	@Override
	public void onNativeInfoWindowClick(Object marker) {

	}

	@Override
	public void onNativeMarkerClick(Object marker) {

	}

	@Override
	public void onUserEndInteractionOnMap() {

	}

	@Override
	public void onUserInteractionOnMap(boolean dragging) {

	}

	@Override
	public void onUserStartInteractionOnMap() {

	}

	//@formatter:off
	//------------------------------------------------------//
	//---------------------- REST API ----------------------//
	//======================================================//
	//@formatter:on
	//======================================================

	@Override
	public void onRequestSuccess(DataManager manager, int requestID, Object result) {
		// Replies from other data managers are ignored.
		if (!(manager instanceof AppDataManager)) return;

		switch (requestID) {
			case REQUEST_PLACES_FOR_MAP:
				// The reply to this request is cast to a list of places without a check.
				setPlaces((ArrayList<Place>) result);
				break;
		}
	}

	@Override
	public void onRequestFailed(DataManager manager, int requestID, Exception e) {

	}

	@Override
	public void onRequestInfo(DataManager manager, int requestID, Object progress) {

	}


}
