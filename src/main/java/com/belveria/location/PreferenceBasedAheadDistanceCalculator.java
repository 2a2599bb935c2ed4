/*
 * Computes how far ahead along the route to look as the current speed times a look-ahead time read
 * from app preferences, clamped between 3 and 100.
 */
package com.belveria.location;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.tracking.logic.AheadDistanceCalculator;
import com.fenvelin.libs.util.GLog;

public class PreferenceBasedAheadDistanceCalculator extends AheadDistanceCalculator {
    private static final int MIN_AHEAD_DISTANCE = 3;
    private static final int MAX_AHEAD_DISTANCE = 100;

    public PreferenceBasedAheadDistanceCalculator(){
        // Passes -1 to the parent; getDistanceAhead below computes the distance itself and never
        // reads its time argument.
        super(-1);
    }
    @Override
    public int getDistanceAhead(long time, double speedInMetersPerSecond) {
        int aheadTime = App.getPreferences().getInt("app.debug.navigation.aheadTime3", 5);
        // With the default of 5 and 10 m/s this gives 50; 0.4 m/s gives 2, raised to 3; 30 m/s
        // gives 150, capped at 100.
        double distance = aheadTime * speedInMetersPerSecond;
        if(distance < MIN_AHEAD_DISTANCE){
            distance = MIN_AHEAD_DISTANCE;
        }else if(distance > MAX_AHEAD_DISTANCE){
            distance = MAX_AHEAD_DISTANCE;
        }
        GLog.v("SpeedDistanceAheadCalculator", "speed = "+ (speedInMetersPerSecond * 3.6) +" km/h - aheadTime = "+aheadTime+" => aheadDistance = " + distance);
        return (int) distance;
    }

}
