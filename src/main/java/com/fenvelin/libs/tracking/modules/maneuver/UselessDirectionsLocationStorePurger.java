package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.maps.MathAngle;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.stores.MemoryLocationStore;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to purge useless angle changes.
 *
 */
public class UselessDirectionsLocationStorePurger implements LocationStorePurger {
    /**
     * The tolerance between two track points to consider that
     * someone has changed direction.
     */
    private double mChangingTolerance;

    /**
     * The tolerance for the last mChangingCount track points, to consider that
     * someone has really changed direction. Under this tolerance, the change
     * is valid.
     */
    private double mChangingToleranceValidity;

    /**
     * The number of last track points to examine to consider valid a direction
     * change. The tolerance to match against is
     * mChangingToleranceValidity.
     */
    private int mChangingCount;

    public UselessDirectionsLocationStorePurger(double changingTolerance, double changingToleranceValidity, int changingCount) {
        // No check is made on these values; changingCount below 1 makes the validity loop below
        // empty.
        mChangingTolerance = changingTolerance;
        mChangingToleranceValidity = changingToleranceValidity;
        mChangingCount = changingCount;
    }

    @Override
    public void purge(MemoryLocationStore locationStore, Track track) {
        final List<Double> directionAngles = new ArrayList<Double>();
        List<Location> locations = locationStore.restoreAllLocations();
        // Reversed so the loop below runs in the opposite order to the one the store returns.
        Collections.reverse(locations);

        GLog.v(this, "purge direction useless locations");

        // prepare a list of the directions

        for (int i = 1; i < locations.size(); i++) {
            Location loc0 = locations.get(i - 1);
            Location loc1 = locations.get(i);
            if (loc0 == null || loc1 == null) {
                continue;
            }

            // calculate the angle between the two points
            Double dirAngle = MathAngle.getDirectionAngleBetween(loc0, loc1);

            if (dirAngle != null) {
                directionAngles.add(dirAngle);
            }
        }

        // find useless points

        int ignorePosition = -1;

        // Each angle is the direction between consecutive points, so index i of directionAngles
        // ends at location i+1.
        for (int i = 1; i < directionAngles.size(); i++) {
            double angle = MathUtils.differenceBetweenAngles(directionAngles.get(i - 1),
                    directionAngles.get(i));

            // has someone changed direction?
            if (angle > mChangingTolerance) {

                GLog.v("WayDirector", "Angle tolerance reached: " + angle + " (tolerance " + mChangingTolerance + ")");
                // check if the changing is valid, according to the next number
                // of directions
                if (directionAngles.size() - i < mChangingCount) {
                    GLog.v("WayDirector", "The number of last angles is not sufficient to match tolerance count " + mChangingCount);
                    break;
                }

                boolean actuallyChanged = true;
                GLog.v("WayDirector", "Checking for perturbations in " + mChangingCount + " samples");
                // The following mChangingCount-1 direction changes must all stay under the
                // validity tolerance for the turn to count as real.
                for (int j = i + 1; j < i + mChangingCount; j++) {

                    double angle2 = MathUtils.differenceBetweenAngles(directionAngles.get(j - 1),
                            directionAngles.get(j));

                    if (angle2 > mChangingToleranceValidity) {
                        actuallyChanged = false;
                        GLog.v("WayDirector",
                                "In last angles, the tolerance is reached, so it's not a valid big change. (" + angle2 + " out of " + mChangingToleranceValidity);
                        break; // we can leave, as the change is not important
                    }
                }
                if (actuallyChanged) {
                    GLog.v("WayDirector", "In last angles, THIS IS a valid big change.");
                    // Only the last confirmed turn is kept, as later ones overwrite it.
                    ignorePosition = i;
                }

            }

        }
        GLog.v("WayDirector", "Angle tolerance searching done. ignorePosition = " + ignorePosition);
        LinkedList<Location> newMemory = new LinkedList<Location>(locations);
        if (ignorePosition != -1) {
            GLog.v("WayDirector", "Angle tolerance removes from 0 to " + ignorePosition);
            // Drops locations 0 through ignorePosition from the reversed list before it is stored
            // again.
            for (int i = 0; i <= ignorePosition; i++) {
                newMemory.remove();
            }
        }

        // The store is rewritten in reversed order, even when nothing was removed.
        locationStore.reorganize(newMemory);

    }
}
