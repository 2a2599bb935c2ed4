package com.belveria.maps.dynamical.layers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.layers.ObjectLayer;
import com.fenvelin.libs.maps.markers.GCircle;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GMarkerType;
import com.fenvelin.libs.util.android.GeoUtils;
import com.belveria.location.LocationManagerFactory;
import com.belveria.maps.dynamical.layers.store.DisplayableBitmapStore;

/**
 * LocationLayer is a layer that can be associated to a map and stores on map the current GPS location of the display.
 *
 */
public class LocationLayer extends ObjectLayer {
	private Location mCurLocation = null;

	// The GMarker object associated with the location
	private GMarker mMarker;
	// For debugging: the Marker corresponding to the nearest point of the GPS trace closer to us
	private GMarker mGpsPositionProjectedMarker;
	// For debugging: the Markers that compose a part of the GPS trace
	private GMarker[] mTrace;
	// For debugging: the Markers that compose a part of the GPS trace
	private GMarker[] mTraceSample;
	// Whether some debugging information related to the position projection on a track must be displayed
	private boolean mProjectionDebuggingInfoEnabled = false;
	// the radial circle that will surround the location indicator cursor (indication of the precision of our GPS location)
	private GCircle mCircle;
	// whether the current position and orientation should be drawn as an arrow instead of a dot
	private boolean mAlwaysDrawArrow = false;

	/**
	 * Associates the location layer with the map
	 *
	 * @param map GMap
	 * @see ObjectLayer#setMap(GMap)
	 */
	@Override
	public void setMap(GMap map) {
		super.setMap(map);
		if (map != null) {
			buildMarkers();
		}
	}

	/**
	 * Creates the markers that will be drawn on the map
	 */
	private void buildMarkers() {
		// Removes any marker and circle from a previous map first, so calling setMap() again never
		// leaves duplicate cursors behind.
		clear();

		mMarker = getMap().getMarkerFactory().newMarker();
		mMarker.setIcon(getGPSCursor(false));
		// The vertical anchor sits a little below the icon centre so the cursor's pivot lands on
		// the fix when the marker is rotated by setCurrentOrientation().
		mMarker.setAnchor(0.5, 0.6825f);
		mMarker.setZIndex(300);
		mMarker.setMarkerType(GMarkerType.FLAT);
		mMarker.setAutoPan(false);
		mMarker.setClickable(false);
		mMarker.setCalloutEnabled(false);
		// Tags this marker so map code can tell it apart from other layers' markers.
		mMarker.setAttribute("location", true);
		addMarker(mMarker);

		mCircle = getMap().getMarkerFactory().newCircle();
		mCircle.setStrokeWidth(2);
		mCircle.setStrokeColor(Color.argb(255,0,0,255));
		addMarker(mCircle);
	}

	public void setCurrentLocation(Location l) {
		mCurLocation = l;
		// Requires a non-null location and a map already set, since the marker and circle only
		// exist after buildMarkers(); it is not null-guarded, unlike setCurrentOrientation().
		mMarker.setPosition(new GLatLng(mCurLocation.getLatitude(), mCurLocation.getLongitude()));

		// Accuracy is in meters: below 10 m the precision circle is hidden, otherwise it is
		// centred on the fix with a radius equal to the accuracy, e.g. 25 m gives a 25 m circle.
		if (l.getAccuracy() < 10) {
			mCircle.setVisible(false);
		} else {
			mCircle.setPosition(new GLatLng(mCurLocation.getLatitude(), mCurLocation.getLongitude()));
			mCircle.setRadius(l.getAccuracy());
			mCircle.setVisible(true);
		}
	}

	public void setCurrentLocation(GLatLng l, float accuracy) {
		// Wraps the coordinates in an android Location so both overloads share one code path for
		// marker and circle updates.
		Location loc = new Location("Fenvelin");
		loc.setLatitude(l.getLatitude());
		loc.setLongitude(l.getLongitude());
		loc.setAccuracy(accuracy);

		setCurrentLocation(loc);
	}

	public void setCurrentOrientation(float a) {
		// Orientation may arrive before a map is attached; it is ignored until the marker exists.
		if (mMarker == null) return;
		mMarker.setRotation(a);
	}

	public void clear() {
		if (mMarker != null) {
			removeMarker(mMarker);
			mMarker = null;
		}
		if (mCircle != null) {
			removeMarker(mCircle);
			mCircle = null;
		}
	}

	/**
	 * Displays the last location known of the user. This location is not necessarily current (i.e. the app may be closed).
	 */
	public void forceRefresh() {
		GLVLocationManager glvLocationManager = LocationManagerFactory.getLocationManager();
		if (glvLocationManager.isStarted()) {
			if (glvLocationManager.isLocationValid()) {
				Location loc = new Location("Fenvelin");
				loc.setLatitude(glvLocationManager.getLatitude());
				loc.setLongitude(glvLocationManager.getLongitude());
				loc.setAccuracy((float) glvLocationManager.getAccuracy());

				setCurrentLocation(loc);
				mMarker.setVisible(true);
				// Re-applies visibility with the manager's own accuracy, after
				// setCurrentLocation() has already positioned the circle.
				if (glvLocationManager.getAccuracy() < 10) {
					mCircle.setVisible(false);
				} else {
					mCircle.setVisible(true);
				}

				if(mAlwaysDrawArrow) {
					mMarker.setIcon(getGPSCursor(true));
				} else {
					// The arrow is shown only at or above this speed in km/h (default 3) unless
					// mAlwaysDrawArrow is set; a stored value that is not a number makes
					// parseFloat throw.
					float maxCompassThreshold = Float.parseFloat(
							App.getPreferences().getString("app.debug.maxCompassThreshold", "3")
							);
					if (glvLocationManager.getSpeedKmh() >= maxCompassThreshold) {
						mMarker.setIcon(getGPSCursor(true));
					} else {
						mMarker.setIcon(getGPSCursor(false));
					}
				}

			} else if (glvLocationManager.isLastLocationValid()) {
				Location loc = new Location("Fenvelin");
				loc.setLatitude(glvLocationManager.getLastLatitude());
				loc.setLongitude(glvLocationManager.getLastLongitude());
				// The last known fix is given accuracy 0 so setCurrentLocation() hides the circle;
				// the lines below then set visibility from the last accuracy, so the circle can
				// reappear without its radius being updated.
				loc.setAccuracy(0);

				setCurrentLocation(loc);
				mMarker.setVisible(true);
				if (glvLocationManager.getLastAccuracy() < 10) {
					mCircle.setVisible(false);
				} else {
					mCircle.setVisible(true);
				}

				// A stale position is drawn as a grey dot, never an arrow, whatever
				// mAlwaysDrawArrow says.
				mMarker.setIcon(DisplayableBitmapStore.drawGPSCursor(false, Color.GRAY));
			} else {
				mMarker.setVisible(false);
				mCircle.setVisible(false);
			}
		} else {
			if (glvLocationManager.isLastLocationValid()) {
				Location loc = new Location("Fenvelin");
				loc.setLatitude(glvLocationManager.getLastLatitude());
				loc.setLongitude(glvLocationManager.getLastLongitude());
				loc.setAccuracy(0);

				setCurrentLocation(loc);
				mMarker.setVisible(true);
				if (glvLocationManager.getLastAccuracy() < 10) {
					mCircle.setVisible(false);
				} else {
					mCircle.setVisible(true);
				}

				mMarker.setIcon(DisplayableBitmapStore.drawGPSCursor(false, Color.GRAY));
			} else {
				mMarker.setVisible(false);
				mCircle.setVisible(false);
			}

			// With the manager stopped, no current location is reported even though a last
			// position may be drawn, and the "location found" flag is reset.
			mCurLocation = null;

			SharedPreferences.Editor editor = App.getPreferences().edit();
			editor.putBoolean("app.logic.locationFound", false);
			editor.commit();
		}
	}

	public GLatLng getCurrentLocation() {
		return (mCurLocation == null) ? null : new GLatLng(mCurLocation.getLatitude(), mCurLocation.getLongitude());
	}

	/**
	 * Despite the name, the result is pixels multiplied by (screen width in pixels / visible width
	 * in meters), measured along the bottom edge of the visible box.
	 */
	private static float pixelsToMeters(GMapFragment gm, GMap map, int pixels) {
		int screenWidth = gm.getView().getWidth();
		BBOX bounds = map.getBBOX();
		GLatLng left = new GLatLng(bounds.ymin, bounds.xmin);
		GLatLng right = new GLatLng(bounds.ymin, bounds.xmax);
		double widthInMeters = GeoUtils.distanceBetween(left.getLatitude(), left.getLongitude(), right.getLatitude(), right.getLongitude());
		return (float) (pixels * ((double) screenWidth / widthInMeters));
	}

	/**
	 * Sets whether we always want the current location to be displayed as an arrow instead of a dot
	 *
	 * @param alwaysDrawArrow true if we want to always draw the arrow, false else
	 */
	public void setAlwaysDrawArrow(boolean alwaysDrawArrow) {
		GLVLocationManager glvLocationManager = LocationManagerFactory.getLocationManager();
		mAlwaysDrawArrow = alwaysDrawArrow;

		// Without a fix the cursor stays grey whatever the arrow setting; the setting is still
		// stored for the next refresh.
		if (glvLocationManager.getLocation() == null) {
			mMarker.setIcon(DisplayableBitmapStore.drawGPSCursor(false, Color.GRAY));
		} else {
			if (mAlwaysDrawArrow) {
				mMarker.setIcon(getGPSCursor(true));
			} else {
				float maxCompassThreshold = Float.parseFloat(
						App.getPreferences().getString("app.debug.maxCompassThreshold", "3")
				);
				if (glvLocationManager.getSpeedKmh() >= maxCompassThreshold) {
					mMarker.setIcon(getGPSCursor(true));
				} else {
					mMarker.setIcon(getGPSCursor(false));
				}
			}
		}
	}

	/**
	 * Gets the GPS cursor indicator symbol
	 * @return a bitmap to be used to draw the current GPS location on map
	 */
	private Bitmap getGPSCursor(boolean drawArrow) {
		// The cursor colour comes from preferences, falling back to the app's electric blue
		// resource.
		return DisplayableBitmapStore.drawGPSCursor(
				drawArrow,
				App.getPreferences().getInt(
						"app.display.map.gpsCursor.color",
					App.getGlobalResources().getColor(R.color.colorBlueElectric)
				)
		);
	}
}
