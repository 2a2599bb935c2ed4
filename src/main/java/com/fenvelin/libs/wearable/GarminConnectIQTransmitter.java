/*
 * Sends event maps from the phone to a Garmin watch app through the ConnectIQ SDK and passes
 * events from the watch back to WearableCommunicator. instantiate starts three things: a monitor
 * thread that polls connected devices every second and sets the shared device and app fields, a
 * listener thread that waits for those fields and then registers for app events, and a keep-alive
 * timer. sendEventAsync filters by whitelist and minimum interval, converts images and arrays, and
 * delivers on a cached thread pool, returning a Future with the outcome. restart drops event
 * registration and the timer and runs instantiate again.
 */
package com.fenvelin.libs.wearable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.util.ArrayUtils;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.wearable.utils.SDI;
import com.google.android.gms.wearable.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GarminConnectIQTransmitter implements WearableTransmitter {

    private static final int COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS = 1000;

    private static String garminAppId;

    private ConnectIQ connectIQ;
    /**
     * Both are written by the monitor thread on each poll and read by senders and the listener
     * thread; either being null means the counterpart is treated as unreachable.
     */
    private IQDevice device;
    private IQApp app;

    private WearableCommunicator communicator;

    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * With the default Long.MAX_VALUE every non-forced event fails the interval check, so such
     * events only go out once timeBetweenMessages sets a smaller value.
     */
    private long timeBetweenMessages = Long.MAX_VALUE;

    /**
     * Set only when a non-forced event is dispatched, before delivery is known, so a failed send
     * still counts toward the interval and the keep-alive idle check.
     */
    private long lastMessageSentTime = 0;

    /**
     * Generation stamp: each instantiate stores the current time here and hands it to a new
     * monitor thread, whose loop exits once the stamp no longer matches.
     */
    private long monitorThreadTime = 0;

    private Timer mKeepAliveTimer;

    /**
     * Last SDI string sent per image key, used to drop unchanged images from later messages until
     * the cache is cleared.
     */
    private HashMap<String,String> imagesSdiCache = new HashMap<>();

    private List<String> whitelistEvents = new ArrayList<>();

    private boolean garminSimulator = false;

    public GarminConnectIQTransmitter(WearableCommunicator communicator) {
        this.communicator = communicator;
        Bundle metadata = App.getMetadata();
        garminAppId = metadata.getString("com.fenvelin.libs.wearable.GARMIN_APP_ID");
        if (garminAppId == null)
            throw new IllegalStateException("Garmin app ID not found");
        instantiate();
    }

    /**
     * Replaces rather than extends any earlier whitelist; calling it with no arguments turns
     * filtering off.
     */
    public GarminConnectIQTransmitter whitelistEvents(String ... eventTypes) {
        whitelistEvents.clear();
        Collections.addAll(this.whitelistEvents, eventTypes);
        return this;
    }

    public GarminConnectIQTransmitter timeBetweenMessages(long ms) {
        this.timeBetweenMessages = ms;
        return this;
    }

    @Override
    public void restart() {
        GLog.i(this, "Garmin -- restarting transmitter");
        device = null;
        app = null;
        lastMessageSentTime = 0;
        try {
            connectIQ.unregisterAllForEvents();
        } catch (InvalidStateException e) {
            // do nothing
        }
        stopKeepAliveTimer();
        instantiate();
    }

    public void stopKeepAliveTimer() {
        if (mKeepAliveTimer != null)
            mKeepAliveTimer.cancel();
    }

    public void startKeepAliveTimer() {
        stopKeepAliveTimer();
        mKeepAliveTimer = new Timer();
        // First run after ten seconds, then every ten seconds; the previous timer is cancelled
        // first so only one keeps running.
        mKeepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendKeepAliveIfNeeded();
            }
        }, 10000, 10000);
    }

    private void sendKeepAliveIfNeeded() {
        // A keep-alive goes out only after more than 15 seconds without a non-forced send, and as
        // a non-forced event it still faces the whitelist and interval checks.
        if (System.currentTimeMillis() - lastMessageSentTime > 15_000) {
            sendEventAsync(WearEvent.KEEP_ALIVE, new HashMap<>(), false);
        }
    }


    @Override
    public Future<Boolean> sendEventAsync(String event, HashMap<String, Object> data, boolean force) {
        // Works on a shallow copy so the caller's map is not changed by the eventType entry or the
        // image and array rewrites.
        HashMap<String,Object> message = new HashMap<>(data);
        if (!message.containsKey("eventType")) {
            message.put("eventType", event);
        }
        // force skips both the whitelist and the interval, and forced sends never reset
        // lastMessageSentTime; refused events still return a Future that completes with false.
        if (!whitelistEvents.isEmpty() && !whitelistEvents.contains(event) && !force) {
            return executor.submit(() -> false);
        }
        if (System.currentTimeMillis() - lastMessageSentTime < timeBetweenMessages && !force) {
            return executor.submit(() -> false);
        }

        // A new trail clears the cache, so every image in this message is sent in full.
        if (event.equals("TRAIL_STARTED")) {
            clearImageCache();
        }

        translateImagesToSdi(message);
        translateArraysToLists(message);

        if (device != null && app != null) {
            GLog.i(this, "Garmin -- Event sending: " + message);
            if (!force) {
                lastMessageSentTime = System.currentTimeMillis();
            }

            return executor.submit(() -> {
                final ConnectIQ.IQMessageStatus[] status = new ConnectIQ.IQMessageStatus[1];
                // The latch lets this pool thread wait for the SDK callback; if the counterpart is
                // unreachable it is released at once with no status.
                CountDownLatch latch = new CountDownLatch(1);
                if (isCounterpartReachable())
                    connectIQ.sendMessage(device, app, message, (device, app, messageStatus) -> {
                        status[0] = messageStatus;
                        latch.countDown();
                    });
                else
                    latch.countDown();
                // Waits at most three seconds; a status still null after that is logged as a
                // timeout and yields false.
                latch.await(3, TimeUnit.SECONDS);
                if (status[0] == ConnectIQ.IQMessageStatus.SUCCESS) {
                    GLog.i(this, "Garmin -- Event sent: " + message);
                    return true;
                } else if (status[0] == null) {
                    GLog.d(this, "Garmin -- Event sent failed for "+event+"(TIMEOUT)");
                    return false;
                } else if (status[0] != ConnectIQ.IQMessageStatus.FAILURE_UNKNOWN){
                    GLog.d(this, "Garmin -- Event sent failed for "+event+"("+status[0]+")");
                    return false;
                }
                return false;
            });
        } else {
            return executor.submit(() -> false);
        }
    }

    /**
     * Replaces primitive and String arrays with list equivalents from ArrayUtils, leaving other
     * values, byte arrays included, as they are. Keys are copied first so the map can be rewritten
     * during the loop.
     */
    private void translateArraysToLists(HashMap<String, Object> data) {
        ArrayList<String> keys = new ArrayList<>(data.keySet());
        for (String key : keys) {
            Object value = data.get(key);
            if (value instanceof int[]) {
                data.put(key, ArrayUtils.buildIntegerArrayList((int[]) value));
            } else if (value instanceof float[]) {
                data.put(key, ArrayUtils.buildFloatArrayList((float[]) value));
            } else if (value instanceof double[]) {
                data.put(key, ArrayUtils.buildDoubleArrayList((double[]) value));
            } else if (value instanceof boolean[]) {
                data.put(key, ArrayUtils.buildBooleanArrayList((boolean[]) value));
            } else if (value instanceof String[]) {
                data.put(key, ArrayUtils.buildArrayList((String[]) value));
            }
        }
    }

    /**
     * Each key ending in "image" must hold SVG bytes and is replaced by that key plus "_sdi"
     * holding the SDI string. For example, "map_image" becomes "map_image_sdi", which is then
     * removed from this message if it equals the cached value.
     */
    private void translateImagesToSdi(HashMap<String, Object> data) {
        ArrayList<String> keys = new ArrayList<>(data.keySet());
        for (String key : keys){
            if (key.endsWith("image")) {
                byte[] image = (byte[]) data.get(key);
                if (image == null || image.length == 0) {
                    // Null or empty image bytes become an empty SDI string, which is cached and
                    // deduplicated like any other value.
                    data.put(key + "_sdi", "");
                } else {
                    SDI sdi = SDI.fromSVG(new String(image, StandardCharsets.UTF_8));
                    String sdiString = sdi.toString();
                    data.put(key + "_sdi", sdiString);
                }
                data.remove(key);
            }
        }

        keys = new ArrayList<>(data.keySet());
        for (String key : keys) {
            if (key.endsWith("image_sdi")) {
                String image = (String) data.get(key);
                if (image == null)
                    continue;
                String cacheSdi = imagesSdiCache.get(key);
                if (cacheSdi == null) {
                    imagesSdiCache.put(key, image);
                } else if (cacheSdi.equals(image)) {
                    data.remove(key);
                } else {
                    imagesSdiCache.put(key, image);
                }
            }
        }
    }

    @Override
    public boolean isCounterpartReachable() {
        // Reachability reflects only the fields the monitor thread sets, so it can lag behind the
        // real connection by a polling cycle.
        return device != null && app != null;
    }

    @Override
    public boolean isCounterpartActive() {
        return true;
    }

    @Override
    public Future<List<Node>> getConnectedNodesAsync() {
        return executor.submit(() -> {
            final List<Node> nodes = new ArrayList<>();
            // Reads the field once into a local because the monitor thread may set it to null
            // between the check and the use.
            IQDevice connectedDevice = device;
            if (connectedDevice != null) {
                nodes.add(new NodeGarminImpl(connectedDevice));
            }
            return nodes;
        });
    }

    @Override
    public void flagCounterpartResponded() {
        // do nothing
    }

    @Override
    public void handleEventReceived(String eventType, HashMap<String, Object> map) {
        // The watch asking for app availability clears the image cache, so the next messages carry
        // every image again.
        if (eventType.equals("SMARTPHONE_APP_AVAILABILITY_REQUEST")) {
            GLog.i(this, "Counterpart responded. Setting counterpartResponded to true");
            clearImageCache();
        }
    }

    private void clearImageCache() {
        imagesSdiCache.clear();
    }

    private void instantiate() {
        GLog.i(this,"Garmin -- Instantiating transmitter");
        if (garminSimulator) {
            this.connectIQ = ConnectIQ.getInstance(App.getApplication().getApplicationContext(), ConnectIQ.IQConnectType.TETHERED);
            connectIQ.setAdbPort(7381);
        } else {
            this.connectIQ = ConnectIQ.getInstance(App.getApplication().getApplicationContext(), ConnectIQ.IQConnectType.WIRELESS);
        }
        this.monitorThreadTime = System.currentTimeMillis();
        new MonitorReachabilityThread(this.monitorThreadTime).start();
        listenToWearEvents();
        startKeepAliveTimer();
        GLog.i(this,"Garmin -- Transmitter ready");
    }

    /**
     * Called on every poll, so the communicator hears reachable or unreachable once per second,
     * not only when the state changes.
     */
    private void flagCounterpartReachable(boolean isReachable) {
        if (isReachable) {
            GLog.v("COUNTERPART_REACHABILITY","isCounterpartReachable = true");
            communicator.warnOnCounterpartReachable();
        } else if (!isReachable) {
            GLog.v("COUNTERPART_REACHABILITY","isCounterpartReachable = false");
            communicator.warnOnCounterpartUnreachable();
        }
    }

    private void listenToWearEvents() {
        // The no-argument Handler binds to the calling thread's Looper, so instantiate must run on
        // a thread that has one, and event registration is posted back there.
        new GarminConnectIQTransmitter.ListenWearEventThread(new Handler()).start();
    }

    public void setGarminSimulator(boolean garminSimulator) {
        if (garminSimulator != this.garminSimulator) {
            this.garminSimulator = garminSimulator;
            restart();
        }
    }

    class MonitorReachabilityThread extends Thread {

        private final long time;

        public MonitorReachabilityThread(long time) {
            this.time = time;
        }

        @Override
        public void run() {
            try {
                // Gives this thread its own Looper so the handler created next posts work to it;
                // Looper.loop then blocks for the rest of the thread's life.
                Looper.prepare();
                final Handler handler = new Handler();
                connectIQ.initialize(App.getApplication().getApplicationContext(), true, new ConnectIQ.ConnectIQListener() {
                    @Override
                    public void onSdkReady() {
                        // The polling loop is posted onto this same thread and runs there until
                        // the generation changes or the SDK or a sleep throws.
                        handler.post(() -> {
                            boolean exit = false;
                            while (!exit) {
                                if (time == monitorThreadTime) {
                                    try {
                                        List<IQDevice> result = connectIQ.getConnectedDevices();
                                        flagCounterpartReachable(!result.isEmpty());
                                        device = result.isEmpty() ? null : result.get(0);
                                        app = detectApplicationInstalled(device);
                                        Thread.sleep(COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS);
                                    } catch (InvalidStateException | ServiceUnavailableException | InterruptedException e) {
                                        // Re-asserts the interrupt flag and ends the loop, so any
                                        // of these errors stops monitoring until the next restart.
                                        Thread.currentThread().interrupt();
                                        GLog.i("WearCommunicator", "Stopping MonitorReachabilityThread");
                                        exit = true;
                                    }
                                } else {
                                    exit = true;
                                }
                            }

                        });
                    }

                    @Override
                    public void onInitializeError(ConnectIQ.IQSdkErrorStatus iqSdkErrorStatus) {

                    }

                    @Override
                    public void onSdkShutDown() {

                    }
                });
                Looper.loop();
            } catch (WindowManager.BadTokenException e) {
                // A BadTokenException from setup or the loop ends this thread after logging, so no
                // further polling happens.
                GLog.e("Garmin Connect application is not installed - aborting");
            }
        }

        /**
         * Blocks until the SDK reports the app as installed or not; null means not installed, and
         * an interrupt returns whatever was stored so far.
         */
        private IQApp detectApplicationInstalled(IQDevice device) throws InvalidStateException, ServiceUnavailableException {
            CountDownLatch latch = new CountDownLatch(1);
            final IQApp[] result = new IQApp[1];
            connectIQ.getApplicationInfo(garminAppId, device, new ConnectIQ.IQApplicationInfoListener() {
                @Override
                public void onApplicationInfoReceived(IQApp iqApp) {
                    result[0] = iqApp;
                    latch.countDown();
                }

                @Override
                public void onApplicationNotInstalled(String s) {
                    result[0] = null;
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // do nothing
            }
            return result[0];
        }
    }

    /**
     * Checks once a second until a device and app are known, then posts one registration for app
     * events to the handler's thread and exits.
     */
    class ListenWearEventThread extends Thread {

        private Handler handler;

        public ListenWearEventThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean exit = false;
            while (!exit) {
                try {
                    if (!isCounterpartReachable()) {
                        Thread.sleep(1000);
                        continue;
                    }
                    handler.post(() -> {
                        try {
                            connectIQ.registerForAppEvents(device, app, (device, app, data, status) -> {
                                if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
                                    // The last element of the received list is taken as the event
                                    // map and handed to the communicator.
                                    HashMap<String, Object> readyMessage = (HashMap<String, Object>) data.get(data.size() - 1);
                                    communicator.warnOnWearEventReceived(readyMessage);
                                }
                            });
                        } catch (InvalidStateException | ServiceUnavailableException | ClassCastException e) {
                            // ignorer
                        }
                    });
                    exit = true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    GLog.i("WearCommunicator", "Stopping ListenWearEventThread");
                    exit = true;
                }
            }
        }

    }

    /**
     * Adapts a ConnectIQ device to the Wear Node interface so Garmin devices appear in
     * getConnectedNodesAsync; it always reports itself as nearby.
     */
    static class NodeGarminImpl implements Node {

        private String displayName;
        private String id;

        NodeGarminImpl(IQDevice device) {
            this.displayName = device.getFriendlyName();
            this.id = device.getDeviceIdentifier()+"";
        }

        NodeGarminImpl(String displayName, String id) {
            this.displayName = displayName;
            this.id = id;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    }
}
