/*
 * Creates a distance formatter for the default locale whose unit follows the measureUnits display
 * preference: imperial and nautical each pick their own unit code, and any other value, including
 * the metric default, gets the third.
 */
package com.belveria.utils;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.format.DistanceFormatter;

import java.util.Locale;

public class DistanceFormatterFactory {
    public static DistanceFormatter getDistanceFormatter(final int maxDistance) {
        final DistanceFormatter distanceFormatter = new DistanceFormatter(maxDistance, Locale.getDefault());
        String measureMode = App.getPreferences().getString("app.display.measureUnits", "metric");
        if (measureMode.equals("imperial")) {
            distanceFormatter.setUnit(11);
        } else if (measureMode.equals("nautical")) {
            distanceFormatter.setUnit(12);
        } else {
            distanceFormatter.setUnit(10);
        }

        return distanceFormatter;
    }
}
