/*
 * Shared timing limits in milliseconds for rechecks and status age, plus the API level, which is a
 * mutable static that starts at the production level.
 */
package com.fenvelin.libs.abo;

import com.fenvelin.libs.sityapi.AbstractSityAPIClient;

public class GLVAboConstants {

    public final static long TIME_BETWEEN_CHECK = 4 * 60 * 60 * 1000;
    /**
     * The L suffix keeps this in long arithmetic, because 25 days is 2,160,000,000 ms, which is
     * past the int maximum of 2,147,483,647.
     */
    public final static long WARNING_STATUS_AGE = 25L * 24 * 60 * 60 * 1000; // 25 days
    public final static long MAX_STATUS_AGE = 30L * 24 * 60 * 60 * 1000; // 30 days

    public static int API_LEVEL = AbstractSityAPIClient.API_LEVEL_PROD;

}
