/*
 * Flags a path as too big when it has more than 18000 points; exactly 18000 is still accepted.
 */
package com.belveria.utils;

import com.fenvelin.libs.maps.LocationPath;

public class OversizeLimiter {
    public static boolean isTooBig(LocationPath lPath) {
        return lPath.getCountOfPoints() > 18000;
    }
}
