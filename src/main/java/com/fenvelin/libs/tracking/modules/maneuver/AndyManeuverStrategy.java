/*
 * Produces orientation instructions by comparing where the route goes next with where the user has
 * recently been. refineLocation moves the reference point ahead on the Track by a distance from
 * the calculator and refills the head store with points further along the route. applyAfter
 * appends spaced raw GPS positions to the tail store and purges it. compute turns both stores into
 * one relative angle, and the AndyTTSBehavior instance, whose counters persist across calls,
 * decides when to speak it.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.GeoUtils;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.MathAngle;
import com.fenvelin.libs.tracking.GPSLocation;
import com.fenvelin.libs.tracking.logic.AheadDistanceCalculator;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.modules.Config;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.OrientationInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.stores.MemoryLocationStore;

import java.util.Collections;
import java.util.List;

public class AndyManeuverStrategy implements ManeuverStrategy {

	private final AndyTTSBehavior ttsState;
	private final AheadDistanceCalculator aheadDistanceCalculator;
	/**
	 * Rebuilt on every refineLocation with route points ahead, whereas tailStore accumulates
	 * spaced raw positions until it is purged or cleared.
	 */
	private final MemoryLocationStore headStore;
	private final MemoryLocationStore tailStore;
	private final Config config;

	public AndyManeuverStrategy(Config config) {
		this(config, new AheadDistanceCalculator(config.aheadTime));
	}

	public AndyManeuverStrategy(Config config, AheadDistanceCalculator aheadDistanceCalculator) {
		ttsState = new AndyTTSBehavior(config.ttsThreshold1, config.ttsThreshold2, config.ttsThreshold3, config.ttsConfirmationCount);
		this.aheadDistanceCalculator = aheadDistanceCalculator;
		headStore = new MemoryLocationStore(config.headPointsCount);
		tailStore = new MemoryLocationStore(config.tailPointsCount);
		this.config = config;
	}

	@Override
	public Navigation.Instruction compute(ManeuverModule maneuverModule, Location referenceLocation, int dummyDistanceLeft) {
		// Only the last five entries of each store are used, whatever the configured store
		// capacities.
		List<Location> head = headStore.restoreLastLocations(5);
		List<Location> tail = tailStore.restoreLastLocations(5);
		// After the reversal, tail.get(0) becomes the origin from which the bearings of the tail
		// points are measured.
		Collections.reverse(tail);

		OrientationInstruction instruction = null;

		// With either store empty the angle falls back to 0, which lies in the straight range of
		// AndyTTSBehavior for non-negative thresholds.
		if(!head.isEmpty() && !tail.isEmpty()) {
			// The head bearing is measured from the reference location and the tail bearing from
			// the first tail point; their difference is the turn between the recent path and the
			// route ahead.
			float directionAngle = assembleAngles(getDirectionAngle(head, referenceLocation), getDirectionAngle(tail, tail.get(0)));
			instruction = new OrientationInstruction(directionAngle);
		} else {
			instruction = new OrientationInstruction(0);
		}

		return instruction;
	}

	@Override
	public Navigation.Notification handleNotificationIfApplicable(ManeuverModule maneuverModule, Navigation.Instruction instruction, Navigation.Info info, ProjectedLocation location) {
		// The cast requires the instruction to come from this strategy's compute.
		OrientationInstruction orientationInstruction = (OrientationInstruction)instruction;
		return ttsState.run(orientationInstruction, info);
	}

	@Override
	public Navigation.Notification buildNotificationFromInstruction(Navigation.Instruction instruction, Navigation.Info info) {
		OrientationInstruction orientationInstruction = (OrientationInstruction)instruction;
		// Speaks at once through runImmediately, skipping the confirmation counters that run uses.
		return ttsState.runImmediately(orientationInstruction, info);
	}

	/**
	 * Returns the circular mean of the bearings from referenceLocation to each point, in degrees
	 * within [-180, 180], or null for fewer than two points or when the sines and cosines cancel
	 * out. Averaging sines and cosines handles the wrap-around: bearings of 350° and 10° average
	 * to 0° here, while their arithmetic mean would be 180°.
	 */
	public Double getDirectionAngle(List<Location> list, Location referenceLocation) {
		Double totalSin = 0.0;
		Double totalCos = 0.0;

		Double directionAngle = null;

		if (list != null && list.size() >= 2) {
			for (Location pt : list) {
				Double currentAngle = MathAngle.getDirectionAngleBetweenInRad(referenceLocation, pt);
				// Points whose bearing cannot be computed are skipped rather than counted as 0.
				if (currentAngle != null) {
					double val = currentAngle.doubleValue();
					totalSin += StrictMath.sin(val);
					totalCos += StrictMath.cos(val);
				}
			}
			if (0.0 != totalSin || 0.0 != totalCos) {
				double a = StrictMath.atan2(totalSin, totalCos);
				directionAngle = StrictMath.toDegrees(a);
			}
		}
		return directionAngle;
	}

	/**
	 * Difference between two angles in degrees, normalized to [0, 360].
	 */
	private float assembleAngles(Double a1, Double a2) {
		float angleFinal = 0;
		if(a1 != null && a2 != null) {
			// Example: 10 minus -170 gives 180, and -90 minus 90 gives -180, which is lifted to
			// 180. A result of exactly 360 is left as is, and a null input yields 0.
			angleFinal = a1.floatValue() - a2.floatValue();
			while (angleFinal < 0.0f) angleFinal += 360;
			while (angleFinal > 360.0f) angleFinal -= 360;
		}
		return angleFinal;
	}

	@Override
	public Location refineLocation(ManeuverModule maneuverModule, ProjectedLocation adjustedLocation) {
		// The lookahead distance comes from the calculator, given the fix time and speed; the same
		// distance offsets the head points and the returned traveled distance.
		int aheadDistance = aheadDistanceCalculator.getDistanceAhead(adjustedLocation.getTime(), adjustedLocation.getSpeed());
		Location aheadLocation = maneuverModule.getTrack().getLocationAhead(adjustedLocation, adjustedLocation.getSegmentIndex(), aheadDistance);
		int headStartingDistance = aheadDistance + config.headInitialDistance;
		// Head points start headInitialDistance beyond the lookahead point. For example, a
		// lookahead of 30 with an initial distance of 20, a spacing of 10 and three points places
		// them 50, 60 and 70 ahead.
		populateHeadStore(maneuverModule.getTrack(), adjustedLocation, config.headPointsCount, headStartingDistance, config.headBetweenDistance);
		// The result sits at the lookahead point with the traveled distance advanced by
		// aheadDistance, but it keeps the gap, total distance and segment index of the adjusted
		// location.
		return new ProjectedLocation(aheadLocation.getLatitude(), aheadLocation.getLongitude(), adjustedLocation.getTraveledDistance() + aheadDistance, adjustedLocation.getGapDistance(),
				adjustedLocation.getTotalDistance(), true, adjustedLocation.getSegmentIndex());
	}

	@Override
	public void applyBefore(ManeuverModule maneuverModule) {

	}

	@Override
	public void applyAfter(ManeuverModule maneuverModule, Location rawGPSLocation, ProjectedLocation adjustedLocation) {
		// The raw position is wrapped as a GPSLocation carrying the adjusted location's speed
		// before it is considered for the tail.
		addToTailStoreIfNeeded(buildGPSLocationFromLocation(rawGPSLocation, adjustedLocation.getSpeed()));
		purgeStoreIfNeeded(maneuverModule.getTrack(), tailStore, adjustedLocation);
	}

	private void populateHeadStore(Track track, ProjectedLocation referenceLocation, int pointsCount, int aheadDistance, int distanceBetweenHeadPositions) {
		headStore.clear();
		int index = referenceLocation.getSegmentIndex();

		int distanceAhead = aheadDistance;
		for (int i = 0; i < pointsCount; i++) {
			// Every head point is searched from the reference's segment index; only the distance
			// grows.
			Location aheadLocation = track.getLocationAhead(referenceLocation, index, distanceAhead);
			headStore.save(aheadLocation);
			distanceAhead += distanceBetweenHeadPositions;
		}
	}

	private GPSLocation buildGPSLocationFromLocation(Location location, double speed) {
		return new GPSLocation.Builder(location.getLatitude(), location.getLongitude()).setSpeed(speed).build();
	}

	private void addToTailStoreIfNeeded(Location location) {
		Location lastLocation = tailStore.restoreLastLocation();
		// The first position is always kept; later ones are kept only when strictly farther than
		// distanceBetweenTailPositions from the last saved one, so a user standing still adds
		// nothing.
		if (lastLocation == null) {
			tailStore.save(location);
		} else if (GeoUtils.distanceBetweenAccurate(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude()) > config.distanceBetweenTailPositions) {
			tailStore.save(location);
		}
	}


	private void purgeStoreIfNeeded(Track track, MemoryLocationStore locationStore, ProjectedLocation location) {
		// A new purger is built on every call, with changingTolerance passed for both tolerance
		// arguments.
		LocationStorePurger purger = new UselessDirectionsLocationStorePurger(config.changingTolerance, config.changingTolerance, config.changingCount);
		purger.purge(locationStore, track);
		// Leaving the track empties the tail, so compute yields angle 0 until at least two tail
		// positions are stored again, because with fewer the tail bearing is null or the tail is
		// empty.
		if (!location.isOnTrack()) locationStore.clear();
	}

}
