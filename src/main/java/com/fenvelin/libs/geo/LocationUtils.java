package com.fenvelin.libs.geo;

import java.util.Locale;

public class LocationUtils {

    /**
     *
     * @param degrees decimal degree
     * @return The string with convert decimal degree to degree minute second format
     */
    public static String formatDegreeMinuteSecond(double degrees) {
        int sgn = (degrees < 0 ? -1:1);
        double abs = StrictMath.abs(degrees);
        int degree = (int) abs;
        double remain = abs - degree;
        // 12.5125 gives 12°, minute (int)30.75 = 30, second 3600*(0.5125-0.5) = 45.00.
        int minute = (int) (60*remain);
        double second = 3600*(remain - (minute/60.0));

        // The sign is printed separately because the parts use the absolute value; -0.5 would
        // otherwise show as 0 minutes with no sign.
        return sgn == -1 ? String.format(Locale.getDefault(), "-%d ° %d ' %.2f\"", degree, minute, second) : String.format(Locale.getDefault(), "%d ° %d ' %.2f\"", degree, minute, second);
    }


}
