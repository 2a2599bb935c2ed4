/*
 * Contract for a maneuver strategy that turns positions on a track into navigation instructions
 * and spoken notifications. Every method receives the calling ManeuverModule as sender, which
 * gives implementations access to its track and debug info.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;

public interface ManeuverStrategy {
    Navigation.Instruction compute(ManeuverModule sender, Location refinedLocation, int indexHint);
    Navigation.Notification handleNotificationIfApplicable(ManeuverModule sender, Navigation.Instruction instruction, Navigation.Info info, ProjectedLocation projectedLocation);
    Navigation.Notification buildNotificationFromInstruction(Navigation.Instruction instruction, Navigation.Info info);

    /**
     * A hook with no location argument. The shown implementation leaves it empty.
     */
    void applyBefore(ManeuverModule sender);
    void applyAfter(ManeuverModule sender, Location refinedLocation, ProjectedLocation projectedLocation);
    Location refineLocation(ManeuverModule sender, ProjectedLocation projectedLocation);
}
