/*
 * Maintains one shared device position fed by the platform gps provider and, when enabled, the
 * network provider, and passes each fix to registered listeners through per-listener filters. A
 * reference count shares it: the first startIfNeeded requests updates, asking for fine location
 * permission first when given an activity or fragment, and the last stopIfNeeded removes them and
 * clears the current fix. onLocationChanged rewrites each fix's time, bearing and altitude,
 * updates the orientation and average-speed windows, then stores it as current, last and possibly
 * last-accurate fix. Parsed NMEA GGA sentences can supply the altitude.
 */
package com.fenvelin.libs.geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.fenvelin.libs.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.filters.EventFilter;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.GeoUtils;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GLVBasicLocationManager implements LocationListener, GLVLocationManager {
	
	/**
	 * Compared against in the provider callbacks to tell GPS apart from every other provider.
	 */
	public static final String LOCATION_PROVIDER_NAME = "gps";
	
	/**
	 * Accuracy threshold in metres: fixes at or under it become lastAccurateLocation, while
	 * isLocationAccurate requires strictly below it.
	 */
	protected static final int MINIMUM_ACCURACY_IN_METERS = 84;
	/**
	 * Length of each sliding window used for the average speed.
	 */
	protected static final int SIZE_BUFFER_AVG_SPEED = 20;
	/**
	 * Returned by getters when there is no fix, and used as the not-yet-computed marker for the
	 * average speed.
	 */
	private static final double UNKNOWN_VALUE = -1d;

	private static GLVBasicLocationManager __instance;

	private LocationManager locationManager = null;
	protected boolean enableNetworkProvider = true;
	
	/**
	 * Outstanding startIfNeeded calls not yet matched by stopIfNeeded; updates are requested when
	 * it leaves zero and removed when it returns to zero.
	 */
	protected int usecount = 0;
	
	/**
	 * Current fix, cleared by invalidateLocation; lastLocation keeps the latest fix even after
	 * invalidation.
	 */
	protected Location location 		= null;
	protected Location lastLocation 	= null;
	/**
	 * Wall-clock arrival time of the current fix, -1 when none; isLocationUpToDate measures
	 * freshness from it.
	 */
	protected long lastLocationTime		= -1;
	protected Location lastAccurateLocation	= null;
	
	private boolean started = false;

	protected GLVLocationProviderStatus gpsProviderStatus = GLVLocationProviderStatus.UNKNOWN;
	protected GLVLocationProviderStatus networkProviderStatus = GLVLocationProviderStatus.UNKNOWN;
	
	protected String lastprovider = "";
	
	/**
	 * Weak keys let a listener that is no longer referenced elsewhere be collected without
	 * removeListener; each value is the filter deciding which fixes reach that listener.
	 */
	protected WeakHashMap<GLVLocationManagerListener, EventFilter<Location>> listeners = new WeakHashMap<GLVLocationManagerListener, EventFilter<Location>>();
	
	/**
	 * Parallel windows: the i-th distance in metres pairs with the i-th time gap in milliseconds.
	 */
	protected Double tabDistancesAverageSpeed[] = new Double[SIZE_BUFFER_AVG_SPEED];
	protected Double tabTimeAverageSpeed[] = new Double[SIZE_BUFFER_AVG_SPEED];
	private double mAverageSpeed = -1;
	/**
	 * Start UTC time and start elapsed time are captured together so fix timestamps can be rebuilt
	 * from the elapsed-realtime clock.
	 */
	protected long mStartTimeUTC = 0L;
	protected long mStartElapsedTime = 0;
	private double orientation 	= -1;
	private double lastorientation = -1;
	/**
	 * Point where orientation was last computed; -1 marks that none exists yet.
	 */
	protected double oldOrientationLongitude = -1;
	protected double oldOrientationLatitude = -1;
	private long mTimeMillisAvgSpeed = 0;
	/**
	 * Counts samples toward a full window; after the first full window it is held at one below the
	 * size so each new sample recomputes the average.
	 */
	private int mBufferAverageSpeedCount = 0;
	/**
	 * Added to platform altitudes; its NaN default makes those altitudes NaN until
	 * setGeoidUserOffset is called.
	 */
	private double mGeoidUserOffset = Double.NaN;

	protected long locationUpdateIntervalMs = DEFAULT_LOCATION_UPDATE_INTERVAL_MS;
	protected long locationUpdateIntervalFastestMs = DEFAULT_LOCATION_UPDATE_INTERVAL_FASTEST_MS;
	protected boolean locationUpdateBatteryOptimized = false;
	
	private AbstractLocationManagerNmeaListener mNmeaListener;
	/**
	 * Latest altitude and geoid separation parsed from a GGA sentence; null until the first valid
	 * one arrives.
	 */
	private NmeaValue mNmeaValue = null;

	/**
	 * Fetches the platform location service from the application context once per instance.
	 */
	protected GLVBasicLocationManager() {
		super();
		if(locationManager==null)
			locationManager = (LocationManager) App.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Lazily creates the shared instance; synchronized on the class so concurrent first calls
	 * create only one.
	 */
	public static synchronized GLVBasicLocationManager instance() {
		if(__instance==null) __instance = new GLVBasicLocationManager();
		return __instance;
	}
	
	/**
	 * The update interval is read by start(), so a running session keeps its old interval and
	 * changes apply from the next start.
	 */
	@Override
	public void configureLocationUpdateSettings(long locationUpdateIntervalMs, long locationUpdateIntervalFastestMs, boolean locationUpdateBatteryOptimized) {
		this.locationUpdateIntervalMs = locationUpdateIntervalMs;
		this.locationUpdateIntervalFastestMs = locationUpdateIntervalFastestMs;
		this.locationUpdateBatteryOptimized = locationUpdateBatteryOptimized;
	}


	public synchronized long getLocationReceiveTime(){
		if(getLocation() == null) return -1;
		return lastLocationTime;
	}
	
	@Override
	public synchronized double getLatitude(){
		if (getLocation() == null) return UNKNOWN_VALUE;
		return getLocation().getLatitude();
	}
	
	@Override
	public synchronized double getLongitude(){
		if (getLocation() == null) return UNKNOWN_VALUE;
		return getLocation().getLongitude();
	}
	
	@Override
	public synchronized double getAccuracy(){
		if (getLocation() == null) return UNKNOWN_VALUE;
		return getLocation().getAccuracy();
	}
	
	@Override
	public synchronized double getSpeed() {
		if(getLocation()==null) return UNKNOWN_VALUE;
		return getLocation().getSpeed();
	}
	
	@Override
	public synchronized double getSpeedKmh() {
		if(getLocation()==null) return UNKNOWN_VALUE;
		// Converts m/s to km/h: 10 m/s gives 36.
		return getLocation().getSpeed() * 3.6;
	}

	/**
	 * Prefers the geoid separation from a fresh GGA sentence and falls back to the user offset,
	 * which may be NaN.
	 */
	private synchronized double getGeoidOffset() {
		if(mNmeaValue!=null && mNmeaValue.isUpToDate()) {
			return mNmeaValue.getGeoid();
		}
		return mGeoidUserOffset;
	}
	
	@Override
	public synchronized double getAltitude(){
		if(getLocation()==null) return UNKNOWN_VALUE;
		return getLocation().getAltitude();
	}

	@Override
	public synchronized double getOrientation(){
		if (getLocation() == null) return UNKNOWN_VALUE;
		return orientation;
	}

	@Override
	public synchronized double getLastOrientation(){
		return lastorientation;
	}
	
	@Override
	public synchronized double getLastLatitude(){
		if (getLastLocation() == null) return UNKNOWN_VALUE;
		return getLastLocation().getLatitude();
	}
	
	@Override
	public synchronized double getLastLongitude(){
		if (getLastLocation() == null) return UNKNOWN_VALUE;
		return getLastLocation().getLongitude();
	}
	
	@Override
	public synchronized double getLastAccuracy(){
		if(getLastLocation()==null) return UNKNOWN_VALUE;
		return getLastLocation().getAccuracy();
	}

	@Override
	public synchronized boolean isStarted(){
		return started;
	}
	
	@Override
	public synchronized boolean isLocationValid(){
		// A stored fix counts as valid only while it is fresh by isLocationUpToDate's
		// provider-dependent age limit.
		return location!=null && isLocationUpToDate();
	}
	
	@Override
	public synchronized boolean isLastLocationValid(){
		return lastLocation!=null;
	}
	
	@Override
	public synchronized boolean isLastAccurateLocationValid(){
		return lastAccurateLocation!=null;
	}
	
	/**
	 * lastLocation and lastAccurateLocation are left untouched, so the last-known getters keep
	 * answering after a provider drops out.
	 */
	protected synchronized void invalidateLocation(){
		location = null;
		lastLocationTime = -1;
		orientation = -1;
	}
	
	@Override
	public synchronized void startIfNeeded(AppCompatActivity activity){
		// Only the 0-to-1 transition starts updates; the count still rises when the start waits on
		// a permission request.
		if(usecount==0) {
			GLog.i("GLVLocationManager", "starting");
			checksPermissionsThenStart(activity);
		}

		usecount++;
		GLog.i("GLVLocationManager", "usecount="+usecount);
	}

	@Override
	public synchronized void startIfNeeded(Fragment fragment){
		if(usecount==0) {
			GLog.i("GLVLocationManager", "starting");
			checksPermissionsThenStart(fragment);
		}

		usecount++;
		GLog.i("GLVLocationManager", "usecount="+usecount);
	}
	
	@Override
	public synchronized void startIfNeeded(){
		if(usecount==0) {
			GLog.i("GLVLocationManager", "starting");
			start();
		}

		usecount++;
		GLog.i("GLVLocationManager", "usecount="+usecount);
	}
	
	@SuppressLint("NewApi")
	protected synchronized void start(){
		// The guard makes repeated calls harmless while already started.
		if(!isStarted()){
			if(this.enableNetworkProvider){
				GLog.d(this,"The Basic Location Manager is started with NETWORK PROVIDER ENABLED !");
				// An exception anywhere in this block, including NMEA listener registration, marks
				// the network provider NOT_FOUND; the NMEA listener is registered only on this
				// network-enabled path.
				try{
					locationManager.requestLocationUpdates("network", locationUpdateIntervalMs, 0, this);
					// From API 24 the typed OnNmeaMessageListener is registered directly; older
					// releases reach the GpsStatus.NmeaListener overload by reflection, and
					// failures there are only printed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						mNmeaListener = new Android24LocationManagerNmeaListener();
						locationManager.addNmeaListener((OnNmeaMessageListener) mNmeaListener);
					} else {
						mNmeaListener = new Android5LocationManagerNmeaListener();
						Method nmeaListenerAdd;
						try {
							nmeaListenerAdd = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
							nmeaListenerAdd.invoke(locationManager, mNmeaListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				catch(Exception e){
					GLog.w("LocationManager","Warning: Network Provider is not available!");
					networkProviderStatus = GLVLocationProviderStatus.NOT_FOUND;
				}
			}
			else{
				GLog.d(this,"The Basic Location Manager is started with NETWORK PROVIDER ENABLED !");
			}

			try {
				// Minimum distance 0 means updates are paced by time alone.
				locationManager.requestLocationUpdates("gps", locationUpdateIntervalMs, 0, this);
			}
			catch (Exception e) {
				GLog.w("LocationManager", "Warning: GPS Provider is not available!", e);
				gpsProviderStatus = GLVLocationProviderStatus.NOT_FOUND;
			}

			// Marked started even when both requests threw, so stop() still runs its cleanup
			// later.
			setStarted(true);


			mStartTimeUTC = System.currentTimeMillis();
			mStartElapsedTime = SystemClock.elapsedRealtime();
		}
	}
	
	@Override
	public synchronized void stopIfNeeded(){
		// The count never goes below zero; stop() is called whenever it is zero and does nothing
		// if not started.
		if(usecount>0) usecount--;
		if(usecount==0) {
			GLog.i("GLVLocationManager", "stopping");
			stop();
		}
		GLog.i("GLVLocationManager", "usecount="+usecount);
	}
	
	@SuppressLint("NewApi")
	protected synchronized void stop(){
		if(isStarted()) {
			// Removes the NMEA listener chosen by API level, matching how start() registered it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locationManager.removeNmeaListener((OnNmeaMessageListener)mNmeaListener);
			} else {
				try {
					Method nmeaListenerRemove = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
					nmeaListenerRemove.invoke(locationManager, mNmeaListener);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			locationManager.removeUpdates(this);
			// After this the getters return UNKNOWN_VALUE until the next start delivers a fix.
			invalidateLocation();
			setStarted(false);
		}
	}

	private void checksPermissionsThenStart(Object activityOrFragment) {
		int permissionCode = ActivityCompat.checkSelfPermission(App.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);
		// Only fine location is checked here, while getGPSProviderStatus also checks coarse
		// location.
		if(permissionCode == PackageManager.PERMISSION_DENIED) {
			if(activityOrFragment instanceof AppCompatActivity) {
				ActivityResultLauncher<String[]> requestPermissionLauncher =
						GLVPermissionsManager.registerForPermissionResult((AppCompatActivity) activityOrFragment, isPermissionRegistered -> {
							start();
							if (!isPermissionRegistered) {
								gpsProviderStatus = GLVLocationProviderStatus.NO_PERMISSION;
							}
						});

				requestPermissionLauncher.launch(GLVPermissionsManager.LOCATION_PERMISSIONS);
			} else if (activityOrFragment instanceof Fragment) {
				ActivityResultLauncher<String[]> requestPermissionLauncher =
						GLVPermissionsManager.registerForPermissionResult((Fragment) activityOrFragment, isPermissionRegistered -> {
							start();
							if (!isPermissionRegistered) {
								gpsProviderStatus = GLVLocationProviderStatus.NO_PERMISSION;
							}
						});

				requestPermissionLauncher.launch(GLVPermissionsManager.LOCATION_PERMISSIONS);
			}
		} else {
			start();
		}
	}

	@Override
	public boolean isProviderAvailable() {
		// Reflects only gpsProviderStatus, which begins UNKNOWN and becomes ENABLED through
		// onProviderEnabled or getGPSProviderStatus.
		return this.gpsProviderStatus == GLVLocationProviderStatus.ENABLED;
	}

	@Override
	public GLVLocationProviderStatus getProviderAvailability() {
		return this.gpsProviderStatus;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		GLog.v(this, "onLocationChanged : " + location.toString());
		
		// Network fixes are dropped while the network provider is switched off in this manager.
		boolean networkSemaphore = location.getProvider().equals("network") && !isNetworkProviderEnabled();
		if(networkSemaphore)return;

		lastprovider     = location.getProvider();
		lastLocationTime = System.currentTimeMillis();
		// Rebuilds the fix time from the monotonic clock: started at UTC T with elapsed 5000 ms, a
		// fix at 7000000000 ns (7000 ms) gets time T + 2000, replacing the platform's own time.
		long elapsedRealMillis = location.getElapsedRealtimeNanos() / 1000000L;
		elapsedRealMillis -= mStartElapsedTime;
		long correctedTime = mStartTimeUTC + elapsedRealMillis;
		location.setTime(correctedTime);

		// Must be stored before computeOrientationAndAverageSpeed, which reads it as the new point
		// while lastLocation still holds the previous fix.
		this.location = location;

		computeOrientationAndAverageSpeed();
		
		// Bearing is replaced by the computed orientation, so it is -1 until a large enough
		// movement has been seen.
		this.location.setBearing((float)orientation);


		// A fresh GGA altitude wins; otherwise the user geoid offset is added to the platform
		// altitude, giving NaN while that offset is unset.
		if(mNmeaValue!=null && mNmeaValue.isUpToDate()) {
			this.location.setAltitude(mNmeaValue.getAltitude());
		} else {
			double elevation = getLocation().getAltitude();
			this.location.setAltitude(elevation + mGeoidUserOffset);
		}

		
		lastLocation = location;
		// Uses <=, so a fix at exactly 84 m is stored here while isLocationAccurate reports it as
		// not accurate.
		if(location.getAccuracy()<= MINIMUM_ACCURACY_IN_METERS) lastAccurateLocation=location;
		
		// Iterating a strong copy lets listeners add or remove themselves during the callback
		// without ConcurrentModificationException and stops weak keys vanishing mid-loop.
		HashMap<GLVLocationManagerListener, EventFilter<Location>> listenersCopy = new HashMap<GLVLocationManagerListener, EventFilter<Location>>(listeners);
		for (Map.Entry<GLVLocationManagerListener, EventFilter<Location>> entry : listenersCopy.entrySet()) {
			if(entry.getValue().filter(location)) entry.getKey().onLocationUpdate(location);
		}
	}

	@Override
	public synchronized void onProviderDisabled(String provider){
		// Only the provider behind the current fix can invalidate it.
		if(lastprovider.equals(provider)){
			final String fprovider = provider;
			GLog.i("networkprovider", "Invalidating location from "+fprovider);
			invalidateLocation();
		}
		
		// Any provider name other than gps is treated as the network provider.
		if(provider.equals(LOCATION_PROVIDER_NAME)){

			gpsProviderStatus = GLVLocationProviderStatus.DISABLED;
			Toast.makeText(App.getApplication(), R.string.message_location_provider_unavailable, Toast.LENGTH_LONG).show();
		} else {
			networkProviderStatus = GLVLocationProviderStatus.DISABLED;
		}

		// Every listener is told, without passing through its filter.
		for (Map.Entry<GLVLocationManagerListener, EventFilter<Location>> entry : new HashMap<GLVLocationManagerListener, EventFilter<Location>>(listeners).entrySet())
			entry.getKey().onProviderDisabled(provider, null);
	}
	
	@Override
	public synchronized void onProviderEnabled(String provider){
		if(provider.equals(LOCATION_PROVIDER_NAME)){
			gpsProviderStatus = GLVLocationProviderStatus.ENABLED;
		} else {
			networkProviderStatus = GLVLocationProviderStatus.ENABLED;
		}
	}
	
	@Override
	public synchronized void onStatusChanged(String provider, int status, Bundle extras){
		// Other status codes, and changes on providers other than the last one, are ignored.
		if(((status == LocationProvider.OUT_OF_SERVICE) || (status == LocationProvider.TEMPORARILY_UNAVAILABLE)) && (lastprovider.equals(provider))) invalidateLocation();
	}

	
	@Override
	public synchronized void setNetworkProviderEnabled(boolean enabled){
		// Restarts only when the flag actually changes, and resumes updates only if a holder
		// remains.
		boolean restart = enableNetworkProvider != enabled;
		enableNetworkProvider = enabled;
		if(restart){
			stop();
			if(usecount>0) start();
		}
	}

	@Override
	public synchronized boolean isNetworkProviderEnabled(){
		return enableNetworkProvider;
	}

	@Override
	public synchronized void setGeoidUserOffset(double geoid) {
		this.mGeoidUserOffset = geoid;
	}

	public synchronized double getGeoidUserOffset() {
		return mGeoidUserOffset;
	}

	@Override
	public synchronized GLVLocationProviderStatus getGPSProviderStatus() {
		// Without both location permissions the status is NO_PERMISSION, even when the GPS
		// provider is switched on in settings.
		int coarseCheckPermitted = ActivityCompat.checkSelfPermission(App.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION);
		int fineCheckPermitted = ActivityCompat.checkSelfPermission(App.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION);
		if( coarseCheckPermitted == PackageManager.PERMISSION_DENIED || fineCheckPermitted == PackageManager.PERMISSION_DENIED) {
			this.gpsProviderStatus = GLVLocationProviderStatus.NO_PERMISSION;

		}

		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			this.gpsProviderStatus = GLVLocationProviderStatus.ENABLED;
		}

		return gpsProviderStatus;
	}

	@Override
	public synchronized void forceStop(){
		// Zeroing the count after stopping makes the next startIfNeeded begin a fresh session
		// regardless of outstanding holders.
		stop();
		usecount = 0;
	}

	@Override
	public synchronized Location getLocation() {
		return location;
	}
	
	@Override
	public synchronized Location getLastLocation() {
		return lastLocation;
	}
	
	@Override
	public synchronized Location getLastAccurateLocation() {
		return lastAccurateLocation;
	}

	@Override
	public synchronized void removeListener(GLVLocationManagerListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public synchronized void addListener(GLVLocationManagerListener listener) {
		// An already registered listener keeps its first filter; a second add does not replace it.
		if(listeners.get(listener) == null)
			listeners.put(listener, new LocationFilter(0, 0));
	}

	@Override
	public synchronized void addListener(GLVLocationManagerListener listener, EventFilter<Location> filter) {
		if(listeners.get(listener) == null)
			listeners.put(listener, filter);
	}

	protected synchronized void setStarted(boolean started) {
		this.started = started;
	}
	
	/**
	 * Worked: lastprovider network with a fix 120000 ms old passes (limit 300000), a gps fix 12000
	 * ms old fails (limit 10000); before any fix, lastLocationTime -1 puts the age past either
	 * limit.
	 */
	protected synchronized boolean isLocationUpToDate(){
		long thrTime;
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// fixes from non-satellite providers are considered valid for longer
		if(!lastprovider.equals(LocationManager.GPS_PROVIDER) && !lastprovider.equals("fused")){
			thrTime = 300000;
		}
		else thrTime = 10000;
		
		if(currentTime - lastLocationTime < thrTime) return true;
		else return false;
	}

	@Override
	public synchronized boolean isLocationAccurate() {
		if(location==null) return false;
		return (location.getAccuracy() < MINIMUM_ACCURACY_IN_METERS);
	}


	/**
	 * Orientation is recomputed only when latitude and longitude both differ from the last
	 * orientation point, that point lies over 8 m away and accuracy is under 20 m; otherwise the
	 * previous orientation is kept.
	 */
	private void computeOrientationAndAverageSpeed() {

		double localOrientation = orientation;
		if (location == null) return;

		if ((oldOrientationLongitude != location.getLongitude()) && (oldOrientationLatitude != location.getLatitude())) {

			double distance = GeoUtils.distanceBetween(oldOrientationLatitude, oldOrientationLongitude, location.getLatitude(), location.getLongitude());
			if (distance > 8 && location.getAccuracy() < 20) {
				Location location_ = lastLocation;
				if (location_ == null) return;
				// Compass bearing from the previous fix: 90 minus the travel angle, plus 180 for
				// westward motion. Equal north and east steps give 90 - 45 = 45; equal north and
				// west steps give 90 + 45 + 180 = 315.
				localOrientation = 90 - StrictMath.atan((location.getLatitude() - location_.getLatitude()) / (location.getLongitude() - location_.getLongitude())) * (180 / Math.PI);

				if (location.getLongitude() < location_.getLongitude()) {
					localOrientation = localOrientation + 180;
				}

				// NaN arises when both deltas are zero (0/0); the point is recorded but
				// orientation is left unchanged.
				if (Double.isNaN(localOrientation)) {
					oldOrientationLatitude = location.getLatitude();
					oldOrientationLongitude = location.getLongitude();
					return;
				}

				// The first accepted point only seeds the orientation position; speed samples
				// begin from the second.
				if ((oldOrientationLatitude != -1) && (oldOrientationLongitude != -1)) {
					distance = GeoUtils.distanceBetween(oldOrientationLatitude, oldOrientationLongitude, getLatitude(), getLongitude());
					long time = System.currentTimeMillis();
					double timeDiff = time - mTimeMillisAvgSpeed;
					mTimeMillisAvgSpeed = time;

					updateValuesTabAverageSpeed(tabDistancesAverageSpeed, distance);
					updateValuesTabAverageSpeed(tabTimeAverageSpeed, timeDiff);

					// Worked: 20 samples totalling 1000 m over 120000 ms give 1 km / (120000 /
					// 3600000 h) = 30 km/h.
					if (++mBufferAverageSpeedCount == SIZE_BUFFER_AVG_SPEED) {
						double totalDistance = 0.;
						long totalTime = 0;
						for (int i = 0; i < SIZE_BUFFER_AVG_SPEED; i++) {
							totalDistance += tabDistancesAverageSpeed[i];
							totalTime += tabTimeAverageSpeed[i];
						}

						mAverageSpeed = (totalDistance / 1000d) / (totalTime / (1000d * 3600d));
						// Holding the counter one below the size makes every later sample trigger
						// a new average over the sliding window.
						mBufferAverageSpeedCount--;
					}
				}
				
				oldOrientationLatitude = location.getLatitude();
				oldOrientationLongitude = location.getLongitude();
			}
		}
		
		// lastorientation takes the previous value only once a real orientation exists; -1 is
		// never copied into it.
		if(orientation!=-1) lastorientation = orientation;
		this.orientation = localOrientation;
	}

	/**
	 * Fills the first empty slot; once all 20 are used, shifts every value left by one, dropping
	 * the oldest, and writes the new value last.
	 */
	protected void updateValuesTabAverageSpeed(Object tab[], Object val) {
		for(int i = 0; i < SIZE_BUFFER_AVG_SPEED; ++i){
			if(tab[i] == null){
				tab[i] = val;
				return ;
			}
		}
		for(int i = 0; i < SIZE_BUFFER_AVG_SPEED - 1; ++i){
			tab[i] = tab[i+1];
		}
		tab[SIZE_BUFFER_AVG_SPEED - 1] = val;
	}

	@Override
	public double getAverageSpeed() {
		// NaN is returned until a first average exists, and while the current fix is missing or
		// stale.
		if(mAverageSpeed==UNKNOWN_VALUE || !isLocationValid()) return Double.NaN;
		return mAverageSpeed;
	}
	
	private void computeAltitude(){
	}

	
	@Override
	public void forceUpdateStatus() {
	}

	/**
	 * Adapts the API 24 callback, which passes the sentence before the timestamp, to handleNmea.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private class Android24LocationManagerNmeaListener
			extends AbstractLocationManagerNmeaListener
			implements OnNmeaMessageListener {

		@Override
		public void onNmeaMessage(String s, long l) {
			handleNmea(l, s);
		}
	}

	/**
	 * Callback form for releases before API 24, registered through reflection in start().
	 */
	private class Android5LocationManagerNmeaListener
			extends  AbstractLocationManagerNmeaListener
			implements GpsStatus.NmeaListener {

		@Override
		public void onNmeaReceived(long l, String s) {
			handleNmea(l, s);
		}
	}

	private class AbstractLocationManagerNmeaListener {
		public void handleNmea(long l, String s){
			// Only GGA sentences are read: in NMEA 0183, field 9 is altitude above mean sea level
			// and field 11 is geoid separation.
			if(!s.startsWith("$GPGGA")) return;
			GLog.d("NMEA", "$GPGGA nmea signal received: "+s);
			
			String[] splits = s.split(",");
			try{
				if(splits.length>=9 && !splits[9].equals("") && splits.length>=11 && !splits[11].equals("")){
					double altitude = Double.parseDouble(splits[9]);
					double geoid = Double.parseDouble(splits[11]);
					mNmeaValue = new NmeaValue(altitude, geoid);
				}
			} catch (Exception e) {
				GLog.w("Error while reading nmea: "+s, e);
			}
		}
	}
}
