/*
 * A singleton that reports whether the Wi-Fi radio is switched on, using the WifiManager passed to
 * the first getInstance call.
 */
package com.fenvelin.libs.connectivity;

import android.net.wifi.WifiManager;

public class FenvelinWifiManager {

    private static FenvelinWifiManager ref;

    private WifiManager manager;

    public static FenvelinWifiManager getInstance(WifiManager m) {
        if (ref == null) {
            ref = new FenvelinWifiManager(m);
        }
        return ref;
    }

    private FenvelinWifiManager(WifiManager m) {
        this.manager = m;
    }

    public boolean isWifiEnabled() {
        // Only WIFI_STATE_ENABLED counts; enabling, disabling and unknown states give false, as
        // does a null manager.
        if (manager != null) return manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        else return false;
    }
}
