/*
 * Fans each outgoing wearable event out to up to two transmitters and relays their results, and
 * any incoming data, to registered listeners. A single lazily created instance builds
 * garminConnectIQTransmitter only when AndroidUtils.isWear() is false, and always builds
 * wearOSTransmitter. Each public async method starts a new thread, blocks on the transmitter
 * Futures, and then calls a warnOn method. Each warnOn method posts to a main-looper handler, so
 * every listener callback runs on the main thread. The transmitters receive this instance in their
 * constructors, and the package-private warnOn methods are open to them.
 */
package com.fenvelin.libs.wearable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class WearableCommunicator {
    /**
     * Created on the first instance() call and returned by every later call.
     */
    private static WearableCommunicator __INSTANCE;

    /**
     * Stays null when AndroidUtils.isWear() is true, which is why most methods test it before use.
     */
    private GarminConnectIQTransmitter garminConnectIQTransmitter;
    private WearOSTransmitter wearOSTransmitter;
    /**
     * Cleared when getConnectedNodesAsync starts, then filled from its background thread through
     * warnOnWearNodesReceived.
     */
    private final List<Node> availableNodes = new ArrayList<Node>();

    /**
     * Every listener notification is posted here, so callbacks run on the main thread whatever
     * thread produced the result.
     */
    private final Handler mCommunicatorHandler = new Handler(Looper.getMainLooper());
    private final WeakList<OnWearCommunicationListener> mListeners = new WeakList<>();

    /**
     * Each callback is invoked from a Runnable posted to mCommunicatorHandler, never directly from
     * a worker thread.
     */
    public interface OnWearCommunicationListener {
        void onNodesReceived(List<Node> nodes);
        void onWearEventSent(HashMap<String, Object> eventData);
        void onWearEventReceived(String eventValue, HashMap<String, Object> map);
        void onWearBundleSent(Bundle bundle);
        void onWearBundleReceived(Bundle bundle, String key);
        void onCounterpartUnreachable();
        void onCounterpartReachable();
    }

    public static final class WearData extends HashMap<String, Object> {
        WearData(Map<String, Object> in) {
            super(in);
        }
        /**
         * Builds a one-entry map; for example create("speed", 12) yields {speed=12}.
         */
        public static WearData create(String key, Object value) {
            HashMap<String, Object> wearData = new HashMap<>();
            wearData.put(key, value);
            return new WearData(wearData);
        }

    }

    public static WearableCommunicator instance() {
        if (__INSTANCE == null) {
            __INSTANCE = new WearableCommunicator();
        }
        return __INSTANCE;
    }

    /**
     * Both transmitters get this instance before any caller can reach it, because the constructor
     * is private and only instance() calls it.
     */
    private WearableCommunicator() {
        if (!AndroidUtils.isWear()) {
            garminConnectIQTransmitter = new GarminConnectIQTransmitter(this);
            // Passes the seven listed event names to whitelistEvents and sets a spacing of 5000
            // that configureGarminTransmitter can later replace.
            garminConnectIQTransmitter
                    .whitelistEvents("UPDATE_ROADBOOK_NAVIGATION",
                            "TRIGGER_NOTIFICATION_INSTRUCTION",
                            "TRAIL_STARTED",
                            "TRAIL_STOPPED",
                            "DRAW_GRAPH_REQUEST",
                            "DRAW_GRAPH_RESPONSE",
                            "KEEP_ALIVE"
                    )
                    .timeBetweenMessages(5000);
        }
        wearOSTransmitter = new WearOSTransmitter(this);
        // Blocklists the five non-navigation events, leaving UPDATE_ROADBOOK_NAVIGATION and
        // TRIGGER_NOTIFICATION_INSTRUCTION as the only whitelisted names outside this list.
        wearOSTransmitter
                .blacklistEvents("TRAIL_STARTED",
                        "TRAIL_STOPPED",
                        "DRAW_GRAPH_REQUEST",
                        "DRAW_GRAPH_RESPONSE",
                        "KEEP_ALIVE"
                );
    }

    /**
     * Precondition: must run on a non-Wear device, since it dereferences
     * garminConnectIQTransmitter without a null check.
     */
    public void configureGarminTransmitter(long timeBetweenTransmissions, boolean garminSimulator){
        garminConnectIQTransmitter.timeBetweenMessages(timeBetweenTransmissions);
        garminConnectIQTransmitter.setGarminSimulator(garminSimulator);
    }

    public void addListener(OnWearCommunicationListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(OnWearCommunicationListener listener) {
        mListeners.remove(listener);
    }
    public boolean hasListener(OnWearCommunicationListener listener) {
        return mListeners.contains(listener);
    }

    /**
     * Builds a new client on every call, bound to the application context and the main looper.
     */
    public DataClient getDataClient() {
        Wearable.WearableOptions options =
                new Wearable.WearableOptions.Builder().setLooper(Looper.getMainLooper()).build();
        return Wearable.getDataClient(App.getApplication(), options);
    }

    public MessageClient getMessageClient() {
        Wearable.WearableOptions options =
                new Wearable.WearableOptions.Builder().setLooper(Looper.getMainLooper()).build();
        return Wearable.getMessageClient(App.getApplication(), options);
    }

    /**
     * Reads one HashMap through Java serialization and copies each entry with the matching typed
     * Bundle put; null input returns null rather than an empty Bundle.
     */
    public Bundle convertByteArrayToBundle(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes != null) {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteInputStream);
            HashMap<String, Object> hashMap = (HashMap<String, Object>) objectInputStream.readObject();
            Bundle bundle = new Bundle();

            for (String key : hashMap.keySet()) {
                Object value = hashMap.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Serializable && value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                } else {
                    // One unsupported entry aborts the whole conversion, so no partially filled
                    // Bundle is returned.
                    throw new IllegalStateException("Cannot convert" + key + " to a known bundle-supported object");
                }
            }
            return bundle;
        }
        return null;
    }

    public void restartTransmitters() {
        if (this.garminConnectIQTransmitter != null) {
            this.garminConnectIQTransmitter.restart();
        }
        this.wearOSTransmitter.restart();
    }

    /**
     * Same as the three-argument form with sendEventEvenIfSleeping set to false.
     */
    public void sendEventAsync(String eventValue, HashMap<String, Object> additionalData) {
        sendEventAsync(eventValue, additionalData, false);
    }

    public void sendEventAsync(String eventValue, HashMap<String, Object> additionalData, boolean sendEventEvenIfSleeping) {
        // A null event name is dropped without starting a thread or notifying anyone.
        if (eventValue == null) {
            return;
        }
        new Thread(() -> {
            // Works on a copy, so the caller's map never gains the added keys; for example {a=1}
            // becomes {a=1, eventType=X, ts=now}.
            HashMap<String, Object> eventData = additionalData == null ? new HashMap<>() : new HashMap<>(additionalData);
            eventData.put("eventType", eventValue);
            eventData.put("ts", System.currentTimeMillis());

            boolean garminSuccess = false;
            boolean wearOSSuccess = false;
            try {
                if (this.garminConnectIQTransmitter != null) {
                    // get() blocks this worker thread; if the Garmin future throws, control jumps
                    // to the catch before the Wear OS send starts.
                    garminSuccess = this.garminConnectIQTransmitter.sendEventAsync(eventValue, eventData, sendEventEvenIfSleeping).get();
                } else {
                    garminSuccess = false;
                }
                wearOSSuccess = this.wearOSTransmitter.sendEventAsync(eventValue, eventData, sendEventEvenIfSleeping).get();
            } catch (ExecutionException | InterruptedException e) {
                // Ignore
            }
            // Listeners hear about the event when at least one transmitter reported true; if both
            // fail, nothing is reported.
            if (garminSuccess || wearOSSuccess) warnOnWearEventSent(eventData);
        }).start();
    }

    public void getConnectedNodesAsync() {
        // Runs on the calling thread, before the worker starts filling the list again.
        this.availableNodes.clear();
        new Thread(() -> {
            List<Node> connectedNodes = new ArrayList<>();
            try {
                // Wear OS nodes come first, then Garmin nodes; if either future throws, whatever
                // was already collected is still delivered.
                connectedNodes.addAll(this.wearOSTransmitter.getConnectedNodesAsync().get());
                if (this.garminConnectIQTransmitter != null) connectedNodes.addAll(this.garminConnectIQTransmitter.getConnectedNodesAsync().get());
            } catch (ExecutionException | InterruptedException e) {
                // ignore
            }
            warnOnWearNodesReceived(connectedNodes);
        }).start();
    }

    /**
     * Goes through wearOSTransmitter only; listeners are told only when its future yields true.
     */
    public void setBundleAsync(Bundle bundle, String key) {
        new Thread(() -> {
            //Send data to wearable if available
            try {
                if (wearOSTransmitter.setBundleAsync(bundle, key).get()) {
                    warnOnWearBundleSent(key, bundle);
                }
            } catch (ExecutionException | InterruptedException e) {
                GLog.w(this, "setBundleAsync failed", e);
            }
        }).start();
    }

    public void retrieveBundleAsync(String key) {
        new Thread(() -> {
            byte[] bundleBytes = null;
            try {
                // On failure bundleBytes stays null, which warnOnWearBundleReceived logs as empty
                // without notifying listeners.
                bundleBytes = wearOSTransmitter.retrieveBundleAsync(key).get();
            } catch (ExecutionException | InterruptedException e) {
                // Ignore the error
            }
            warnOnWearBundleReceived(key, bundleBytes);
        }).start();
    }

    /**
     * Logs synchronously on the caller's thread, then posts the callbacks to the main thread.
     */
    void warnOnWearBundleSent(String key, Bundle bundle) {
        GLog.i(this, "Bundle sent: " + key);
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
            for (OnWearCommunicationListener listener : listeners) {
                listener.onWearBundleSent(bundle);
            }
        });
    }

    public void warnOnWearBundleReceived(String key, byte[] bundleBytes) {
        Bundle bundle = null;
        // Conversion errors are logged and handled the same way as missing bytes.
        try {
            bundle = convertByteArrayToBundle(bundleBytes);
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            GLog.w(this, "Error when converting byte array to bundle", e);
        }
        if (bundle != null) {
            // This key updates the Wear OS transmitter's screen state before listeners hear about
            // the bundle; a missing watch_screen_on entry reads as false.
            if (key.equals("watch_screen_state")) {
                wearOSTransmitter.setWatchScreenOn(bundle.getBoolean("watch_screen_on"));
            }
            // Copy into an effectively final local so the posted lambda can capture it.
            Bundle finalBundle = bundle;
            mCommunicatorHandler.post(() -> {
                ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
                for (OnWearCommunicationListener listener : listeners) {
                    listener.onWearBundleReceived(finalBundle, key);
                }
            });
        } else {
            GLog.i(this, "Bundle " + key + " is empty!");
        }
    }

    void warnOnWearNodesReceived(final List<Node> nodes) {
        GLog.i(this,"Nodes list received");
        // Appends to availableNodes on the worker thread; listeners receive the same list object.
        this.availableNodes.addAll(nodes);
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
            for (OnWearCommunicationListener listener : listeners) {
                listener.onNodesReceived(nodes);
            }
        });
    }

    void warnOnWearEventSent(final HashMap<String, Object> eventData) {
        GLog.i(this, "Wear event sent: " + eventData);
        mCommunicatorHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
                for (OnWearCommunicationListener listener : listeners) {
                    listener.onWearEventSent(eventData);
                }
            }
        });
    }

    /**
     * The map must carry a String under eventType; without one the event is ignored, and a
     * non-String value fails the cast.
     */
    public void warnOnWearEventReceived(HashMap<String, Object> map) {
        final String event = (String) map.get("eventType");
        if (event == null) return;
        GLog.i(this,"Wear event received: "+map);
        // Each transmitter handles the event before any listener is notified, and all of them
        // share the same map instance.
        if (garminConnectIQTransmitter != null) {
            garminConnectIQTransmitter.handleEventReceived(event, map);
        }
        wearOSTransmitter.handleEventReceived(event, map);

        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
            for (OnWearCommunicationListener listener : listeners) {
                listener.onWearEventReceived(event, map);
            }
        });
    }

    /**
     * Posts onCounterpartUnreachable to every listener on the main thread.
     */
    void warnOnCounterpartUnreachable() {
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
            for (OnWearCommunicationListener listener : listeners) {
                listener.onCounterpartUnreachable();
            }
        });
    }

    /**
     * Posts onCounterpartReachable to every listener on the main thread.
     */
    void warnOnCounterpartReachable() {
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = mListeners.toArrayList();
            for (OnWearCommunicationListener listener : listeners) {
                listener.onCounterpartReachable();
            }
        });
    }

    /**
     * True when either transmitter reports reachable; the Garmin transmitter is tested only when
     * it exists.
     */
    public boolean isCounterpartReachable() {
        return (this.garminConnectIQTransmitter != null && this.garminConnectIQTransmitter.isCounterpartReachable()) || this.wearOSTransmitter.isCounterpartReachable();
    }

    public int getListenersCount() {
        return mListeners.size();
    }

    /**
     * Both checks must hold on the same transmitter; a reachable but inactive Wear OS counterpart
     * alone gives false.
     */
    public boolean areWearablesActive() {
        boolean garminIsActive = false;
        if (this.garminConnectIQTransmitter != null) {
            garminIsActive = this.garminConnectIQTransmitter.isCounterpartReachable() && this.garminConnectIQTransmitter.isCounterpartActive();
        }
        boolean wearIsActive = this.wearOSTransmitter.isCounterpartReachable() && this.wearOSTransmitter.isCounterpartActive();
        return garminIsActive || wearIsActive;
    }
}
