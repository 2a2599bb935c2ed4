/*
 * Switches the map camera between three modes (free, following the user's location, and turned by
 * heading) and keeps the camera animated to match. Callers drive it through switchGPSState,
 * switchOrientationMode and setMapMode, and setMapMode is where every mode change goes. The
 * compass singleton sends headings to onOrientationUpdate, which calls updateCompassBearing, and
 * that re-aims the bound map. The chosen orientation mode is stored in the app preferences rather
 * than in a field. bindTo must be called before any method that moves the camera, because they all
 * use mMapController.
 */
package com.fenvelin.libs.maps.behaviors;

import android.app.Activity;
import android.location.Location;
import android.view.MotionEvent;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.geo.GLVCompassManager;
import com.fenvelin.libs.geo.GLVCompassManagerListener;
import com.fenvelin.libs.geo.GLVLocationManager;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.GLog;

/**
 * Camera Behavior, in charge of switching
 * between map modes in order to handle focus and orientation.
 */
public class CameraModeBehavior implements Behavior, GMapListener, CameraAutoRecenterBehavior.CameraAutoRecenterBehaviorListener, GLVCompassManagerListener {

	/**
	 * Listeners for changes in the behavior
	 */
	public interface CameraModeBehaviorListener {
		/**
		 * Called when user changes the mMapMode
		 * @param mode mMapMode to which it has been switched
		 * @param animated true if the change is animated, false otherwise
		 */
		void onCameraModeChanged(int mode, boolean animated);

		/**
		 * Called to inform that the GPS has been updated
		 */
		void onGPSUpdate();

		/**
		 * Called to request a hint about compass calibration
		 */
		void onCompassHintQueried();

		/**
		 * Called after updateCompassBearing has handled a heading in compass mode, whether or not
		 * a location fix let the camera move.
		 */
		void onCompassBearingUpdate();
	}

	/**
	 * Automatic recentering fully disabled
	 */
	public static final int MAP_MODE_NONE = 0;

	/**
	 * Camera is following user. No orientation present.
	 */
	public static final int MAP_MODE_FOLLOWING = 1;

	/**
	 * Camera is always pointing at the direction the user is feeding with.
	 */
	public static final int MAP_MODE_COMPASS = 2;


	/**
	 * Walk orientation mode
	 */
	public static final int ORIENTATION_MODE_WALK = 1;
	/**
	 * Compass orientation mode
	 */
	public static final int ORIENTATION_MODE_COMPASS = 0;

	/**
	 * One of the MAP_MODE_* values; it starts at 0, which is MAP_MODE_NONE.
	 */
	private int mMapMode;

	/**
	 * Mode that onAutoRecentered restores when the camera is in MAP_MODE_NONE;
	 * switchToNotFollowingMode sets it to MAP_MODE_NONE.
	 */
	private int mSubjacentMapMode;

	private GLVLocationManager mLocationManager;
	private CameraModeBehaviorListener mListener;

	/**
	 * Decides whether switchGPSState enters compass mode at the map's maximum tilt or flat.
	 */
	private boolean mMode3d = false;

	/**
	 * Reports back through onAutoRecentered; setMapMode stops its GPS recentering on every real
	 * mode change.
	 */
	private CameraAutoRecenterBehavior mAutoRecenterBehavior;

	/**
	 * True while compass orientation mode is selected; it is set and cleared together with the
	 * startCompass and stopCompass calls.
	 */
	private boolean mCompassEnabled;

	private Activity mContext;

	/**
	 * Tracks whether startIfNeeded has been called without a matching stopIfNeeded, so the
	 * manager's start and stop calls stay paired.
	 */
	private boolean mCompassStarted;



	/**
	 * Wall-clock milliseconds of the last switch to compass orientation, or 0 after
	 * changeOrientationModeIfNeeded resets it.
	 */
	private long mLastCompassSwitchTime;

	/**
	 * Target orientation, tilt and zoom that the following, compass and runWithAnimation
	 * animations reuse, so the view stays the same from one update to the next.
	 */
	private float mAnimationOrientation;
	private GMap mMapController;
	private float mAnimationTilt;
	private float mAnimationZoom;

	/**
	 * Registers with the compass singleton at once, so headings arrive from construction on;
	 * onOrientationUpdate drops them until the compass is enabled or started.
	 */
	public CameraModeBehavior(Activity ctx, GLVLocationManager locationManager) {
		mContext = ctx;
		mLocationManager = locationManager;
		mAutoRecenterBehavior = new CameraAutoRecenterBehavior(ctx, 5000);
		mAutoRecenterBehavior.setListener(this);
		GLVCompassManager.instance().addListener(this);
	}

	/**
	 * Sets a listener for changes (most of them user-initiated).
	 * @param listener the listener to notify
	 */
	public void setListener(CameraModeBehaviorListener listener) {
		mListener = listener;
	}

	@Override
	public void bindTo(GMap map) {
		mMapController = map;
		mMapController.addListener(this);
	}

	@Override
	public void unbind() {
		// Only the map listener is removed; the compass listener registered in the constructor
		// stays.
		mMapController.removeListener(this);
	}


	@Override
	public void onAutoRecentered() {
		// The stored mode is restored without animation, so setMapMode does not raise the zoom.
		if (getMapMode() == CameraModeBehavior.MAP_MODE_NONE) {
			setMapMode(mSubjacentMapMode, false);
		}
	}

	/**
	 * Starts the compass is needed.
	 */
	private synchronized void startCompass() {
		GLog.i("compassusecount","--- BEGIN STARTCOMPASS ---");
		if (!mCompassStarted) {
			GLog.i("compassusecount","NOT YET STARTED - LAUNCHING STARTIFNEEDED");
			GLVCompassManager.instance().startIfNeeded();
			mCompassStarted = true;
		}
		else
		{
			GLog.i("compassusecount","ALREADY STARTED - SHOULD NOT HAPPEN !!!!!!!!!!!!!");
		}
		GLog.i("compassusecount","--- END STARTCOMPASS ---");
	}

	/**
	 * Stops the compass if needed.
	 */
	private void stopCompass() {
		GLog.i("compassusecount","--- BEGIN STOPCOMPASS ---");
		if (mCompassStarted) {
			GLVCompassManager.instance().stopIfNeeded();
			mCompassStarted = false;
		}


		GLog.i("compassusecount","--- END STOPCOMPASS ---");
	}


	/**
	 * Updates the compass metadata based on the bearing value.
	 * @param orientation compass bearing
	 */
	public void updateCompassBearing(float orientation) {

		// Reads the update period in milliseconds from a string preference, with a default of 500;
		// a value that is not a number throws NumberFormatException. The map animation normally
		// takes a fifth of it, for example 500 gives 100 ms.
		long animationDuration = Long.parseLong(App.getPreferences().getString("mapsdk.compassUpdateFrequency", "500"));

		long mapAnimationDuration = animationDuration / 5;
		GLog.i("compassusecount","mCompassEnabled = " + mCompassEnabled + " in compassUpdate");

		float correctedCompass = orientation;
		// In compass orientation the manager's current heading replaces the angle that was passed
		// in.
		if (mCompassEnabled) {
			correctedCompass = GLVCompassManager.instance().getOrientation();
		}

		if (getMapMode() == MAP_MODE_COMPASS) {

			double compassBearingDefference = (float) mMapController.getOrientation() - orientation;
			compassBearingDefference = StrictMath.atan2(StrictMath.sin(compassBearingDefference), StrictMath.cos(compassBearingDefference));

			// Large bearing changes are animated over the full update period
			if (StrictMath.abs((float) compassBearingDefference) > 20) {
				mapAnimationDuration = animationDuration;
			}

			GCameraPosition newPosition = mMapController.getCameraPosition();
			// With no camera position the method returns before the listener is notified.
			if (newPosition == null) {
				return;
			}

			mAnimationOrientation = correctedCompass;
			// Clears the running animation first, so the new heading replaces it instead of
			// queuing behind it.
			mMapController.clearAnimation();
			Location lastLocation = mLocationManager.getLocation();
			// Without a location fix the camera stays where it is, but the listener is still
			// notified below.
			if (lastLocation != null) {
				newPosition.orientation = mAnimationOrientation;
				newPosition.tilt = mAnimationTilt;
				newPosition.zoom = mAnimationZoom;
				newPosition.target = new GLatLng(lastLocation);
				mMapController.animate(newPosition, mapAnimationDuration);
			}

			mListener.onCompassBearingUpdate();
		}
	}

	public void setMode3d(boolean mode3d) {
		mMode3d = mode3d;
	}

	/**
	 * Sets the mMapMode camera
	 *
	 * @param mapMode the mMapMode
	 */
	public void setMapMode(int mapMode) {
		setMapMode(mapMode, true);
	}

	/**
	 * Sets the mMapMode camera
	 *
	 * @param mapMode the mMapMode
	 */
	public void setMapMode(int mapMode, boolean animate) {
		// Setting the same mode does nothing: no listener call, and auto-recentering is not
		// stopped.
		if (mMapMode == mapMode) {
			return;
		}
		int oldMapMode = mMapMode;

		mMapMode = mapMode;
		GLog.i("compassusecount","mCompassEnabled = " + mCompassEnabled + " in setMapMode");

		if (mapMode == MAP_MODE_COMPASS) {

			// The current zoom is kept here and reused by every compass update.
			mAnimationZoom = (float) mMapController.getZoom();

			// Compass orientation is chosen only when the hardware has one; otherwise the stored
			// orientation mode stays as it is.
			if (GLVCompassManager.instance().isCompassAvailable()) {
				setOrientationMode(ORIENTATION_MODE_COMPASS);
			}
			mListener.onCameraModeChanged(mapMode, animate);
		} else {

			// Leaving compass mode shuts the compass down.
			if (mCompassEnabled) {
				mCompassEnabled = false;
				stopCompass();
			}
			mListener.onCameraModeChanged(mapMode, animate);

			if (mapMode == MAP_MODE_FOLLOWING) {
				// Coming from free mode, the user's current orientation and tilt are kept; coming
				// from compass mode, the last compass values are kept.
				if (oldMapMode == MAP_MODE_NONE) {
					mAnimationOrientation = (float) mMapController.getOrientation();

					mAnimationTilt = (float) mMapController.getTilt();
				}
				GLatLng location = new GLatLng(mLocationManager.getLatitude(), mLocationManager.getLongitude());
				// The zoom is raised only for animated changes below 15, for example 12 becomes 17
				// while 15 stays.
				if (mMapController.getZoom() < 15 && animate) {
					mMapController.setZoom(17);
				}

				GCameraPosition newPosition = mMapController.getCameraPosition();
				if (newPosition != null) {
					newPosition.tilt = mAnimationTilt;
					newPosition.orientation = mAnimationOrientation;
					newPosition.target = location;
					mMapController.animate(newPosition, 300);
				}
			}

		}
		// Runs after every real mode change.
		mAutoRecenterBehavior.stopAutoRecenterGPS();
	}

	/**
	 * Returns the type of behavior camera currently has.
	 *
	 * @return the behavior type.
	 */
	public int getMapMode() {
		return mMapMode;
	}



	/**
	 * Saves the choice to preferences. Walk mode stops the compass, applies the location manager's
	 * orientation once, and asks for a hint when a context is set. Compass mode starts the
	 * compass. Both modes end with onGPSUpdate.
	 */
	public void setOrientationMode(int mode) {
		if (mode == ORIENTATION_MODE_WALK) {
			App.getPreferences().putString("mapsdk.orientation.mode", "walk");
			if (mCompassEnabled) {
				mCompassEnabled = false;
				stopCompass();
			}

			updateCompassBearing((float) (mLocationManager.getOrientation()));

			if (mContext != null) {
				mListener.onCompassHintQueried();
			}

		} else {
			App.getPreferences().putString("mapsdk.orientation.mode", "compass");
			if (!mCompassEnabled) {
				mCompassEnabled = true;
				GLog.i("compassusecount","STARTCOMPASS FROM ONLOCATIONUPDATE");
				startCompass();
			}
		}
		mListener.onGPSUpdate();
	}

	public int getOrientationMode() {
		// A missing key counts as compass, and any stored value other than "compass" counts as
		// walk.
		String querymode = App.getPreferences().getString("mapsdk.orientation.mode", "compass");
		if (querymode.equals("compass")) {
			return ORIENTATION_MODE_COMPASS;
		} else {
			return ORIENTATION_MODE_WALK;
		}
	}

	public void switchToNotFollowingMode() {
		// Nothing happens until the map is ready.
		if (mMapController.isReady()) {
			// Zeroing these before the mode change makes the camera animate back to north-up and
			// flat, centred on the last fix.
			mAnimationTilt = 0;
			mAnimationOrientation = 0;
			mSubjacentMapMode = MAP_MODE_NONE;
			setMapMode(MAP_MODE_NONE);
			mMapController.clearAnimation();
			if (mLocationManager.getLocation() != null) {
				GCameraPosition newPosition = mMapController.getCameraPosition();
				newPosition.tilt = mAnimationTilt;
				newPosition.orientation = mAnimationOrientation;
				newPosition.target = new GLatLng(mLocationManager.getLocation());
				mMapController.animate(newPosition, 300);
			}
		}
	}

	/**
	 * The tilt is stored after the mode change, so the next compass update applies it.
	 */
	public void switchToCompassMode(boolean tilted) {
		setMapMode(CameraModeBehavior.MAP_MODE_COMPASS);
		if (tilted) {
			mAnimationTilt = mMapController.getMaximumTilt();
		} else {
			mAnimationTilt = 0;
		}
	}

	public void switchOrientationMode() {

		// Without a compass this always chooses walk; the timestamp is recorded only on a switch
		// to compass.
		if (!GLVCompassManager.instance().isCompassAvailable()) {
			setOrientationMode(ORIENTATION_MODE_WALK);
		} else if (getOrientationMode() == ORIENTATION_MODE_WALK) {
			mLastCompassSwitchTime = System.currentTimeMillis();
			setOrientationMode(ORIENTATION_MODE_COMPASS);
		} else {
			setOrientationMode(ORIENTATION_MODE_WALK);
		}


	}

	/**
	 * Goes round the modes in a cycle: none to following, following to compass, compass to none.
	 */
	public void switchGPSState() {
		if (getMapMode() == CameraModeBehavior.MAP_MODE_NONE) {
			setMapMode(CameraModeBehavior.MAP_MODE_FOLLOWING);
		} else if (getMapMode() == CameraModeBehavior.MAP_MODE_FOLLOWING) {
			switchToCompassMode(mMode3d);
		} else if (getMapMode() == CameraModeBehavior.MAP_MODE_COMPASS) {
			switchToNotFollowingMode();
		}
	}

	@Override
	public void onGPSLocationChange(Location location) {
	}

	@Override
	public void onCalibratingRequired() {

	}

	@Override
	public void onOrientationUpdate(float angle, int accuracy) {
		// Headings are ignored unless compass orientation is enabled or the compass was started.
		if (!mCompassEnabled && !mCompassStarted) return;

		updateCompassBearing(angle);

		// A nonzero accuracy asks for a calibration hint, unless the preference, which defaults to
		// true, is off.
		if (accuracy != 0 && App.getPreferences().getBoolean("mapsdk.logicCompassCalibrationDisplayed", true)) {
			mListener.onCompassHintQueried();
		}
	}

	public int getSubjacentMapMode() {
		return mSubjacentMapMode;
	}

	@Override
	public void onCameraChange(GCameraPosition position) {

	}

	@Override
	public void onCameraMove() {

	}

	@Override
	public void onUserStartInteractionOnMap() {

	}

	@Override
	public void onUserEndInteractionOnMap() {

	}

	@Override
	public void onUserInteractionOnMap(boolean startMovement) {

	}

	@Override
	public void onMapTouched(MotionEvent event) {

	}

	@Override
	public void onMapZoomed() {

	}

	@Override
	public void onMapDezoomed() {

	}

	@Override
	public void onMapReady() {

	}

	/**
	 * Keeps the target and zoom of the given position but replaces its tilt and orientation with
	 * the stored values, then animates for 200 ms.
	 */
	public void runWithAnimation(GCameraPosition position) {
		position.tilt = mAnimationTilt;
		position.orientation = mAnimationOrientation;
		mMapController.animate(position, 200);
	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onMapError(int code) {

	}

	@Override
	public void onMapClick(GLatLng coords) {

	}

	@Override
	public void onMapLongClick(GLatLng coords) {

	}

	@Override
	public void onMarkerClick(GVectorObject object) {

	}

	/**
	 * Switches to walk mode only when all three conditions hold. For example, 6000 ms after a
	 * switch to compass, leftToRotate 90 above a maximum of 45 with mustRewind set switches; the
	 * same call after 3000 ms does nothing. After the reset to 0, the elapsed time is measured
	 * from the epoch, so the 5000 ms wait no longer holds back the next call.
	 */
	public void changeOrientationModeIfNeeded(double leftToRotate, double maxRotationAngle, boolean mustRewind) {
		long millis = System.currentTimeMillis() - mLastCompassSwitchTime;

		if (leftToRotate > maxRotationAngle && mustRewind && millis > 5000) {
			// Switch to walk orientation mode when the rotation left exceeds the maximum rotation angle
			setOrientationMode(ORIENTATION_MODE_WALK);
			mLastCompassSwitchTime = 0;
		}
	}


	@Override
	public void onMarkerDrag(GVectorObject object) {

	}

	@Override
	public void onMarkerDragStart(GVectorObject object) {

	}

	@Override
	public void onMarkerDragEnd(GVectorObject object) {

	}

	@Override
	public void onInfoWindowClick(GVectorObject object) {

	}

	@Override
	public void onMarkerTrigger(GVectorObject object) {

	}

	@Override
	public void onMarkerLongClick(GVectorObject object) {

  }

  @Override
  public void onNativeMarkerClick(Object mkr) {

  }

  @Override
  public void onNativeInfoWindowClick(Object object) {

  }
}
