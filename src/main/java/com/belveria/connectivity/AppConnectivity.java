/*
 * Tracks the network for the app through one shared instance. startListeningForConnectivityEvents
 * records the current network type and sufficiency as a baseline and registers a receiver. Every
 * broadcast leads to onConnectivityChanged, which reads the current state from
 * FenvelinConnectivityManager, compares it with the baseline, updates the baseline and notifies
 * the listeners. Sufficiency means connected, with a network condition at least the rank returned
 * by getSufficientNetworkTypeCondition.
 */
package com.belveria.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;

/**
 * The app's view of the network: whether there is a connection good enough for the app's
 * downloads (at least 3G), and the listeners told when that changes. The connectivity broadcasts
 * are followed once startListeningForConnectivityEvents has been called (by the Application).
 */
public class AppConnectivity {

    public interface OnConnectivityStateChangeListener {
        /**
         * Each time the network type changes: newState is a FenvelinConnectivityManager
         * NETWORK_TYPE_* value, condition its NETWORK_CONDITION_* rank.
         */
        void onConnectivityStateChange(String newState, int condition);

        /** The connection became sufficient. */
        void onConnectivityAcquired();

        /** The connection is no longer sufficient. */
        void onConnectivityLost();
    }

    /**
     * Created on the first call to instance(), then shared by every caller.
     */
    private static AppConnectivity sInstance;

    private final WeakList<OnConnectivityStateChangeListener> mListeners = new WeakList<OnConnectivityStateChangeListener>();
    private BroadcastReceiver mReceiver;
    /**
     * Baselines of the last state seen; both are set when listening starts and updated only when a
     * broadcast shows a change.
     */
    private String mLastNetworkType;
    private boolean mLastSufficient;

    private AppConnectivity() {
    }

    public static AppConnectivity instance() {
        if (sInstance == null) {
            sInstance = new AppConnectivity();
        }
        return sInstance;
    }

    /**
     * The least network condition for the app's downloads and uploads.
     */
    public int getSufficientNetworkTypeCondition() {
        return FenvelinConnectivityManager.NETWORK_CONDITION_LEAST_3G;
    }

    public boolean isInternetEnabled() {
        return FenvelinConnectivityManager.getInstance().isConnectionEnabled();
    }

    public boolean hasSufficientConnection() {
        // Both checks must hold: no connection gives false whatever the rank, and a rank below the
        // 3G one gives false even when connected.
        return isInternetEnabled()
                && FenvelinConnectivityManager.getInstance().getNetworkTypeCondition() >= getSufficientNetworkTypeCondition();
    }

    public void addOnConnectivityStateChangeListener(OnConnectivityStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnConnectivityStateChangeListener(OnConnectivityStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Registers (once) the receiver of the connectivity broadcasts on the application context.
     */
    public void startListeningForConnectivityEvents(Context context) {
        // A second call does nothing, so only one receiver is ever registered.
        if (mReceiver != null) return;
        // The baseline is taken before registering, so the first broadcast is compared with the
        // state at registration and reports only what changed since then.
        mLastNetworkType = FenvelinConnectivityManager.getInstance().getNetworkType();
        mLastSufficient = hasSufficientConnection();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent itself is not read; the current state comes from the manager.
                onConnectivityChanged();
            }
        };
        // The filter takes only the connectivity action; both branches register on the application
        // context, so the receiver is not tied to the component passed in.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A system broadcast: it reaches a receiver that is not exported.
            context.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Compares the network with the last one seen and tells the listeners what changed.
     */
    void onConnectivityChanged() {
        FenvelinConnectivityManager manager = FenvelinConnectivityManager.getInstance();
        String networkType = manager.getNetworkType();
        boolean sufficient = hasSufficientConnection();
        GLog.i(this, "Connectivity changed: " + mLastNetworkType + " -> " + networkType);

        // The two checks are independent: going from a 3G network to none gives a type change
        // first and then onConnectivityLost, while a change between two sufficient types gives
        // only the type change.
        if (!networkType.equals(mLastNetworkType)) {
            mLastNetworkType = networkType;
            int condition = manager.getNetworkTypeCondition();
            // Listeners are called over a list taken from mListeners before the calls start.
            for (OnConnectivityStateChangeListener listener : mListeners.toArrayList()) {
                listener.onConnectivityStateChange(networkType, condition);
            }
        }
        if (sufficient != mLastSufficient) {
            mLastSufficient = sufficient;
            for (OnConnectivityStateChangeListener listener : mListeners.toArrayList()) {
                if (sufficient) listener.onConnectivityAcquired();
                else listener.onConnectivityLost();
            }
        }
    }
}
