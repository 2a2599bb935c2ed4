package com.fenvelin.libs.maps;

import java.util.ArrayList;

public class MathAngle {
	
	/**
	 * Circular mean of a list of angles in degrees.
	 * @return the mean angle in degrees, or null if the list is empty or the mean is undefined
	 */
	private final static Double computeMeanAngle(ArrayList<Double> directionAnglesList) {
		// Averaging raw degrees fails across north: 350 and 10 would give 180. Summing unit
		// vectors gives 0 instead.
		Double result = null;
		if (! directionAnglesList.isEmpty()) {
			double x = 0.0d;
			double y = 0.0d;
			for(Double a : directionAnglesList) {
				double rad = Math.toRadians(a);
				x += Math.sin(rad);
				y += Math.cos(rad);
			}
			// Opposite angles such as 0 and 180 cancel to the zero vector, which has no direction,
			// so null is returned.
			if ((0.0d != x) || (0.0d != y)) {
				// The arguments are (sin, cos), so the result is a bearing measured from north in
				// the range -180 to 180 degrees.
				double alpha = Math.atan2(x, y);
				result = Double.valueOf(Math.toDegrees(alpha));
			}
		}
		return result;
	}

	/**
     * Mean direction angle from the source to each of the destinations.
     * @return mean direction angle in degrees. null if not possible
     */
	public static Double getDirectionAngle(ArrayList<Location> pDestinations, Location pSource) {
		Double result = null;
		
		// A single destination gives its own bearing.
		if ((pDestinations != null) && (pDestinations.size() >= 1)) {
			final int destinationsLength = pDestinations.size();
			final ArrayList<Double> directionAnglesList= new ArrayList<Double>(destinationsLength);
			for (Location d : pDestinations) {
				Double a = getDirectionAngleBetween(pSource, d);
				if (a != null) {
					directionAnglesList.add(a);
				}
			}
			result = computeMeanAngle(directionAnglesList);
		}
		return result;
	}
	
	/**
     * Mean direction angle between consecutive points of a trajectory.
     * @return mean direction angle in degrees. null if not possible
     */
	public static Double getDirectionAngle(ArrayList<Location> pTrajectory) {
		Double result = null;
		
		if ((pTrajectory != null) && (pTrajectory.size() >= 2)) {
			final int trajectoryLength = pTrajectory.size();
			final ArrayList<Double> directionAnglesList= new ArrayList<Double>(trajectoryLength);
			Location sourceLocation = pTrajectory.get(0);
			// Each step takes its bearing from the previous point. Repeated points produce null
			// and are skipped rather than breaking the chain.
			for (int i = 1; i < trajectoryLength; i++) {
				Location destLocation = pTrajectory.get(i);
				Double a = getDirectionAngleBetween(sourceLocation, destLocation);
				if (a != null) {
					directionAnglesList.add(a);
				}
				sourceLocation = destLocation;
			}
			result = computeMeanAngle(directionAnglesList);
		}
		return result;
	}
	
	
	/**
     * Direction angle from source to destination.
     * @return direction angle between source and destination in degrees. null if not possible
     * @see MathAngle#getDirectionAngleBetweenInRad(Location, Location)
     */
	public static Double getDirectionAngleBetween(Location pSource, Location pDest) {
		Double result = getDirectionAngleBetweenInRad(pSource, pDest);
        if (result != null) {
            result = Double.valueOf(StrictMath.toDegrees(result.doubleValue()));
        }
        return result;
	}
	
	/**
     * Direction angle from source to destination.
     * @return direction angle between source and destination in radians. null if a location is missing or both are the same
     * @see MathAngle#getDirectionAngleBetween(Location, Location)
     */
	public static Double getDirectionAngleBetweenInRad(Location pSource, Location pDest) {
        Double result = null;
        if ((pSource!=null) && (pDest!=null)) {
            final double lat1 = StrictMath.toRadians(pSource.getLatitude());
            final double lon1 = StrictMath.toRadians(pSource.getLongitude());
            final double lat2 = StrictMath.toRadians(pDest.getLatitude());
            final double lon2 = StrictMath.toRadians(pDest.getLongitude());
            // Identical points have no bearing. Points that differ only by rounding still pass
            // this check.
            if ((lat1!=lat2) || (lon1!=lon2)) {
                result = GeoUtils.bearingInRad(lat1, lon1, lat2, lon2);
            }
        }
        return result;
    }
}
