/*
 * A lazily created singleton that answers connectivity questions from the application's
 * ConnectivityManager and TelephonyManager. The Wi-Fi, cellular and Bluetooth checks all go
 * through hasTransport, which inspects only the currently active network. getNetworkType ranks the
 * transports: Wi-Fi first, then Bluetooth on Wear devices, then mobile, whose label comes from the
 * telephony radio type via getMobileNetworkType. getNetworkTypeCondition turns that label into an
 * ordered integer so callers can compare it against a minimum level. A null ConnectivityManager
 * makes every transport check false.
 */
package com.fenvelin.libs.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;

public class FenvelinConnectivityManager {

    public static String NETWORK_TYPE_BLUETOOTH = "WIFI";
    public static String NETWORK_TYPE_WIFI = "WIFI";
    public static String NETWORK_TYPE_2G = "2G";
    public static String NETWORK_TYPE_3G = "3G";
    public static String NETWORK_TYPE_4G = "4G";
    public static String NETWORK_TYPE_NONE = "NONE";
    public static String NETWORK_TYPE_UNKNOWN = "UNKNOWN";

    /**
     * The levels are ordered so a caller can test getNetworkTypeCondition() >= some level. Wi-Fi
     * sits at 10, well above the cellular steps 1 to 3.
     */
    public static int NETWORK_CONDITION_LEAST_NONE = 0;
    public static int NETWORK_CONDITION_LEAST_2G = 1;
    public static int NETWORK_CONDITION_LEAST_3G = 2;
    public static int NETWORK_CONDITION_LEAST_4G = 3;
    public static int NETWORK_CONDITION_LEAST_WIFI = 10;


    /**
     * Set only by the first getInstance call and kept from then on.
     */
    private static FenvelinConnectivityManager ref;

    private ConnectivityManager manager;
    private TelephonyManager tmanager;

    /**
     * Needs App.getApplication() to be ready. If obtaining the telephony service throws, the trace
     * is printed and tmanager stays null, which makes getMobileNetworkType report NONE.
     */
    public static FenvelinConnectivityManager getInstance() {
        if (ref == null) {
            ConnectivityManager manager = (ConnectivityManager) App.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager tmanager = null;
            try {
                tmanager = (TelephonyManager) App.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ref = new FenvelinConnectivityManager(manager, tmanager);
        }
        return ref;
    }

    private FenvelinConnectivityManager(ConnectivityManager m, TelephonyManager tM) {
        this.manager = m;
        this.tmanager = tM;
    }

    /**
     * networkType is not consulted; the result depends only on whether the active network carries
     * transportType.
     */
    private boolean isConnectionEnabled(int networkType, int transportType) {
        return hasTransport(transportType);
    }

    @Deprecated
    private boolean isConnected(int networkType) {
        if (manager == null) return false;

        NetworkInfo mNetwork = manager.getNetworkInfo(networkType);
        if (mNetwork == null) return false;

        return mNetwork.isConnected();
    }

    /**
     * Only the default network is examined. When Wi-Fi and cellular are both up, this is true only
     * for the transports of whichever one is active.
     */
    private boolean hasTransport(int transportType) {
        if (manager == null) return false;

        Network network = manager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) return false;

        return capabilities.hasTransport(transportType);
    }

    public boolean isWifiEnabled() {
        return isConnectionEnabled(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean isMobileEnabled() {
        return isConnectionEnabled(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isBluetoothEnabled() {
        return isConnectionEnabled(ConnectivityManager.TYPE_BLUETOOTH, NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    @Deprecated
    public boolean isInRoaming() {
        if (!isMobileEnabled()) {
            return false;
        }

        if (isWifiEnabled()) { // Suppose que les réseaux WI-FI n'ont jamais de roaming
            return false;
        }

        // Roaming is read from the legacy mobile NetworkInfo, not from the active network's
        // capabilities.
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo.isRoaming();
    }

    public boolean isConnectionEnabled() {
        // Bluetooth counts only on Wear devices. Elsewhere, an active network that is
        // Bluetooth-only gives false here.
        return isMobileEnabled() || isWifiEnabled() || (AndroidUtils.isWear() && isBluetoothEnabled());
    }

    public String getNetworkType() {
        // The order matters: Wi-Fi takes precedence, and mobile is reported only when neither
        // Wi-Fi nor Wear Bluetooth is on the active network.
        if (isWifiEnabled()) return NETWORK_TYPE_WIFI;
        else if (AndroidUtils.isWear() && isBluetoothEnabled()) return NETWORK_TYPE_BLUETOOTH;
        else if (isMobileEnabled()) return getMobileNetworkType();
        return NETWORK_TYPE_NONE;
    }

    public String getMobileNetworkType() {
        // A null telephony service gives NONE, while a SecurityException or an unlisted radio type
        // gives UNKNOWN. For example, NETWORK_TYPE_NR is not listed, so it falls to default and
        // returns UNKNOWN.
        if (tmanager == null) return NETWORK_TYPE_NONE;
        try {
            switch (tmanager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NETWORK_TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NETWORK_TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, which carries cellular service over Wi-Fi, is grouped with LTE as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return NETWORK_TYPE_4G;
                default:
                    return NETWORK_TYPE_UNKNOWN;
            }
        } catch (SecurityException e) {
            // Reading the radio type can require phone-state permission; without it the error is
            // logged and the method returns UNKNOWN below.
            GLog.e(this, "Cannot read mobile network type because of SecurityException");
        }
        return NETWORK_TYPE_UNKNOWN;
    }

    public int getNetworkTypeCondition() {
        String networkType = getNetworkType();
        // NETWORK_TYPE_BLUETOOTH holds the same string as NETWORK_TYPE_WIFI, so a Wear Bluetooth
        // link maps to 10. UNKNOWN falls through to the last branch and is treated as 3G (2).
        if (networkType.equals(NETWORK_TYPE_NONE)) return NETWORK_CONDITION_LEAST_NONE;
        else if (networkType.equals(NETWORK_TYPE_2G)) return NETWORK_CONDITION_LEAST_2G;
        else if (networkType.equals(NETWORK_TYPE_3G)) return NETWORK_CONDITION_LEAST_3G;
        else if (networkType.equals(NETWORK_TYPE_4G)) return NETWORK_CONDITION_LEAST_4G;
        else if (networkType.equals(NETWORK_TYPE_WIFI)) return NETWORK_CONDITION_LEAST_WIFI;
        else return NETWORK_CONDITION_LEAST_3G;
    }
}
