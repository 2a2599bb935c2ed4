/*
 * Projects each incoming GPS fix onto a fixed route and reports progress along it. A fix arrives
 * through onLocationUpdate once the module is bound to a provider, or through a direct
 * provideLocation call. The projection algorithm snaps the fix to the Track, and the result gets
 * the raw fix's speed and accuracies. It is then saved to the history store, turned into a
 * ProgressInfo and pushed to two observer lists chosen by result type. The latest ProgressInfo and
 * a DebugInfo snapshot are kept between fixes, and the projection algorithm is handed the same
 * Track instance that setReverse changes.
 */
package com.fenvelin.libs.tracking.modules;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.GPSLocationProvider;
import com.fenvelin.libs.tracking.GPSLocationProviderListener;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.ProjectionAlgorithm;
import com.fenvelin.libs.tracking.logic.SmartProjectionAlgorithmV4;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.tracking.stores.LocationStore;

import java.util.ArrayList;
import java.util.List;

public class RouteProgressModule implements Module, GPSLocationProviderListener {
	private final Config mConfig;
	private GPSLocationProvider mProvider;
	private LocationStore mHistoricStore;
	private ArrayList<ModuleObserver<ProjectedLocation>> mLocationObservers;
	private ArrayList<ModuleObserver<ProgressInfo>> mNavigationObservers;
	private Track mTrack;
	private DebugInfo mDebug;
	/**
	 * Starts as a ProgressInfo built from the route length alone and is replaced by a new instance
	 * on every fix.
	 */
	private ProgressInfo mCurrentState;
	private ProjectionAlgorithm mProjectionAlgorithm;

	public RouteProgressModule(Config config, LocationStore historyStore, LocationPath path) {
		mConfig = config;
		// Duplicate points are dropped before the Track is built and before the route length is
		// taken for the initial progress state.
		path = path.noDuplicates();
		mTrack = new Track(path.getLocationsArray());
		mHistoricStore = historyStore;
		mLocationObservers = new ArrayList<ModuleObserver<ProjectedLocation>>();
		mNavigationObservers = new ArrayList<ModuleObserver<ProgressInfo>>();
		mProjectionAlgorithm = new SmartProjectionAlgorithmV4(mTrack, config.enveloppeWidth, config.distanceMaxToBeOnTrack, config.maximumDeltaSegmentIndex, config.indicesCapacity, config.indicesPercentageThreshold,config.indexDistancePenaltyFactor);
		mDebug = new DebugInfo();
		mCurrentState = new ProgressInfo(path.getLength());
	}

	@Override
	public void setReverse(boolean reverse) {
		mTrack.setReverse(reverse);
	}

	public void bindToProvider(GPSLocationProvider provider) {
		mProvider = provider;
		provider.addListener(this);
	}

	/**
	 * Detaches from the provider stored by bindToProvider, not from the argument, so it has to
	 * follow a bind; mProvider is null afterwards.
	 */
	public void unbindToProvider(GPSLocationProvider provider) {
		mProvider.removeListener(this);
		mProvider = null;
	}

	@Override
	public GPSLocationProvider getProvider() {
		return mProvider;
	}

	@Override
	public void addObserver(ModuleObserver observer, Class cls) {
		if (cls == ProjectedLocation.class) mLocationObservers.add(observer);
		else if (cls == ProgressInfo.class) mNavigationObservers.add(observer);
	}

	@Override
	public void removeObserver(ModuleObserver observer, Class cls) {
		if (cls == ProjectedLocation.class) mLocationObservers.remove(observer);
		else if (cls == ProgressInfo.class) mNavigationObservers.remove(observer);
	}

	/**
	 * Dispatches by runtime type: a ProjectedLocation is a Location and goes to the location
	 * observers, a ProgressInfo goes to the navigation observers, and anything else reaches
	 * nobody.
	 */
	protected void warnObservers(Object obj) {
		if (obj instanceof Location) for (ModuleObserver<ProjectedLocation> observer : mLocationObservers) observer.observe((ProjectedLocation) obj);
		else if (obj instanceof ProgressInfo) for (ModuleObserver<ProgressInfo> observer : mNavigationObservers) observer.observe((ProgressInfo) obj);
	}

	LocationStore getHistoricStore() {
		return mHistoricStore;
	}

	Track getTrack() {
		return mTrack;
	}

	@Override
	public void onLocationUpdate(GPSLocation gpsLocation) {
		provideLocation(gpsLocation);
	}

	public void provideLocation(GPSLocation location) {
		ProjectedLocation projected = mProjectionAlgorithm.project(location);

		// Speed and both accuracies are copied from the raw fix onto the projected point before it
		// is stored and published.
		projected.setSpeed(location.getSpeed());
		projected.setAccuracyH(location.getAccuracyH());
		projected.setAccuracyV(location.getAccuracyV());

		addToHistoricStore(projected);

		ProgressInfo info = computeStateWithinTrack(projected);

		// computeStateWithinTrack always returns a new instance, so this reference comparison
		// always passes and progress observers are notified on every fix, before the location
		// observers.
		if (mCurrentState != info) {
			mCurrentState = info;
			warnObservers(info);
		}

		warnObservers(projected);

		mDebug.projectedLocation = projected;
		// Asking for the store's current size makes the debug snapshot hold the whole history
		// store, not just the latest entries.
		mDebug.historicLocations = mHistoricStore.restoreLastLocations(mHistoricStore.getSize());
	}

	private void addToHistoricStore(Location location) {
		mHistoricStore.save(location);
	}

	private ProgressInfo computeStateWithinTrack(ProjectedLocation projected) {
		double traveledDistance = projected.getTraveledDistance();
		double remainingDistance = projected.getRemainingDistance();
		boolean isOnTrack = projected.isOnTrack();
		// The reconnected flag comes from the previous state only: it is true when that state is
		// on track or was on track, whatever this fix says.
		boolean isReconnected = (mCurrentState != null && (mCurrentState.isOnTrack() || mCurrentState.wasOnTrack()));

		return new ProgressInfo(traveledDistance, remainingDistance, isOnTrack, isReconnected);
	}

	public ProgressInfo getCurrentState() {
		return mCurrentState;
	}

	public DebugInfo getDebugInfo() {
		return mDebug;
	}

	/**
	 * Mutable holder overwritten on every fix; callers of getDebugInfo keep seeing the latest
	 * values through the same instance.
	 */
	public static class DebugInfo {
		public Location projectedLocation;
		public List<Location> historicLocations;
		DebugInfo() { }
	}

	ProjectionAlgorithm getProjectionAlgorithm() {
		return mProjectionAlgorithm;
	}

	public boolean isUnstable() {
		return mProjectionAlgorithm.isUnstable();
	}
}
