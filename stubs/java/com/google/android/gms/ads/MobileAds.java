// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads, not served by Maven Central).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean sAppMuted;

    /**
     * Does nothing, unlike the SDK.
     */
    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
        sAppMuted = muted;
    }
}
