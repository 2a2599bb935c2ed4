/*
 * Bridges the app and a paired Wear OS device over the Google Play services Wearable APIs. Events
 * go through sendEventAsync, which tags, filters and trims the map before a SendEventThread
 * serializes it and messages every connected node. Bundles are written to and read from the data
 * layer under paths beginning "/sity/data/". A monitor thread started by the constructor keeps
 * isCounterpartReachable current: on the watch it sends a request event and waits for
 * handleEventReceived to flag a reply, elsewhere it checks whether any connected node is nearby.
 * Work classes named ...Thread are run directly on the cached executor, never started as threads.
 */
package com.fenvelin.libs.wearable;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class WearOSTransmitter implements WearableTransmitter {
    /**
     * Minimum gap in milliseconds between two trimmed navigation updates while the watch screen is
     * off; checked in filterUselessProperties.
     */
    public final static int WEAR_AMBIENT_UPDATE_DELAY = 30 * 1000;
    private boolean isCounterpartReachable = false;
    private boolean isWatchScreenOn = false;
    /**
     * Time of the last navigation update let through with the screen off; null until the first
     * one, so the first always passes.
     */
    private Date lastWearRefresh = null;

    /**
     * The 25 s poll interval is longer than the 5 s reply timeout, so each delayed check reads the
     * flag before the next poll resets it.
     */
    private final long COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS = 25 * 1000;
    private final long COUNTERPART_REACHABILITY_REQUEST_TIMEOUT_MILLIS = 5 * 1000;
    /**
     * Reset at the start of each poll on the watch and set by flagCounterpartResponded when the
     * reply event arrives.
     */
    private AtomicBoolean counterpartResponded = new AtomicBoolean(false);

    private WearableCommunicator communicator;
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Compared against the event name passed to sendEventAsync, not the "eventType" stored in the
     * data.
     */
    private List<String> blacklistEvents = new ArrayList<>();

    public WearOSTransmitter(WearableCommunicator communicator) {
        this.communicator = communicator;

        // Polling starts as soon as the object exists and runs until the thread is interrupted.
        MonitorReachabilityThread monitorReachabilityThread = new MonitorReachabilityThread();
        monitorReachabilityThread.start();
    }

    /**
     * Replaces the whole list rather than adding to it; calling with no names clears it. Returns
     * this for chaining.
     */
    public WearOSTransmitter blacklistEvents(String... eventNames) {
        blacklistEvents.clear();
        Collections.addAll(blacklistEvents, eventNames);
        return this;
    }



    /**
     * Runs on the watch only: asks the phone for a reply and, five seconds later on the main
     * looper, sets reachability to whether a reply was flagged in between.
     */
    private void startCounterpartReachabilityMonitoring() {
        GLog.i("COUNTERPART_REACHABILITY", "Starting counterpart reachability monitoring procedure. Setting counterpartResponded to false");
        counterpartResponded.set(false);
        sendEventAsync("SMARTPHONE_APP_AVAILABILITY_REQUEST", new HashMap<>());
        GLog.i("COUNTERPART_REACHABILITY", "Waiting for counterpart response...");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!counterpartResponded.get()) GLog.i("COUNTERPART_REACHABILITY", "Counterpart did not responded");
            setCounterpartReachable(counterpartResponded.get());
        }, COUNTERPART_REACHABILITY_REQUEST_TIMEOUT_MILLIS);
    }

    /**
     * Notifies the communicator only on a change of state, so repeated polls with the same result
     * raise no further warnings.
     */
    private void setCounterpartReachable(boolean counterpartReachable) {
        boolean wasCounterpartReachable = this.isCounterpartReachable;
        if(!wasCounterpartReachable && counterpartReachable) {
            GLog.i("COUNTERPART_REACHABILITY", "isCounterpartReachable = true");
            this.communicator.warnOnCounterpartReachable();
        }
        else if(wasCounterpartReachable && !counterpartReachable) {
            GLog.i("COUNTERPART_REACHABILITY", "isCounterpartReachable = false");
            this.communicator.warnOnCounterpartUnreachable();
        }
        this.isCounterpartReachable = counterpartReachable;
    }

    @Override
    public void restart() {

    }

    @Override
    public boolean isCounterpartActive() {
        return isWatchScreenOn;
    }

    public Future<Boolean> sendEventAsync(String eventName, HashMap<String, Object> eventData) {
        return sendEventAsync(eventName, eventData, false);
    }

    @Override
    public Future<Boolean> sendEventAsync(String eventName, HashMap<String, Object> eventData, boolean mergeWithLastEvent) {
        // Process event
        HashMap<String, Object> processedData = new HashMap<>(eventData);
        if(!processedData.containsKey("eventType")) processedData.put("eventType", eventName);

        // Filter blacklisted events
        if(!blacklistEvents.isEmpty() && blacklistEvents.contains(eventName)) {
            return executor.submit(() -> false);
        }

        // Filter useless data for event
        filterUselessProperties(processedData);

        if(processedData.isEmpty()) {
            return executor.submit(()->false);
        }

        // Run thread
        return executor.submit(() ->{
            // run() is called directly, so sending happens on this executor thread and the future
            // waits for it.
            SendEventThread sendThread = new SendEventThread(processedData);
            sendThread.run();
            return isCounterpartReachable();
        });
    }

    /**
     * Trims only "UPDATE_ROADBOOK_NAVIGATION" while the screen is off. Example: last refresh 10 s
     * ago, 10000 <= 30000, so the map is left empty and the event is dropped; at 40 s it keeps
     * "eventType" and the four progress keys and lastWearRefresh becomes now.
     */
    private void filterUselessProperties(HashMap<String, Object> eventData) {
        if(!eventData.get("eventType").equals("UPDATE_ROADBOOK_NAVIGATION")) return;
        if(isWatchScreenOn) return;

        // Copy kept because the map is cleared before the time check, and the kept values are read
        // back from it.
        HashMap<String, Object> inputData = new HashMap<>(eventData);

        eventData.clear();
        Date now = new Date();
        if(lastWearRefresh != null && now.getTime() - lastWearRefresh.getTime() <= WEAR_AMBIENT_UPDATE_DELAY) {
            return;
        }
        eventData.put("eventType", "UPDATE_ROADBOOK_NAVIGATION");
        eventData.put("trail_percentage", inputData.get("trail_percentage"));
        eventData.put("covered_kms", inputData.get("covered_kms"));
        eventData.put("total_kms", inputData.get("total_kms"));
        eventData.put("eta", inputData.get("eta"));
        lastWearRefresh = now;
    }

    @Override
    public boolean isCounterpartReachable() {
        return isCounterpartReachable;
    }

    @Override
    public Future<List<Node>> getConnectedNodesAsync() {
        return executor.submit(()-> {
            GetNodesThread getNodesThread = new GetNodesThread();
            getNodesThread.run();
            return getNodesThread.getResult();
        });
    }

    @Override
    public void flagCounterpartResponded() {
        counterpartResponded.set(true);
    }

    @Override
    public void handleEventReceived(String eventName, HashMap<String, Object> hashMap) {
        if(eventName.equals("SMARTPHONE_APP_AVAILABILITY_RESPONSE")) {
            flagCounterpartResponded();
        }
    }

    class MonitorReachabilityThread extends Thread {
        @Override
        public void run() {
            boolean stopThread = false;
            while(!stopThread) {
                try {
                    // On the watch, reachability comes from the request/reply exchange; on the
                    // phone, from whether any connected node is nearby.
                    if(AndroidUtils.isWear()) {
                        startCounterpartReachabilityMonitoring();
                    }
                    else {
                        Wearable.getNodeClient(App.getApplication().getApplicationContext())
                                .getConnectedNodes()
                                .addOnSuccessListener((nodes)->{
                                    setCounterpartReachable(isAnyNodeNearby(nodes));
                                })
                                .addOnFailureListener((e)->{
                                    setCounterpartReachable(false);
                                });
                    }
                    // Only this sleep throws InterruptedException here, so interrupting the thread
                    // ends the loop at the next pause.
                    Thread.sleep(COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt status before leaving the loop.
                    Thread.currentThread().interrupt();
                    GLog.i("WearCommunicator", "Stopping MonitorReachabilityThread");
                    stopThread = true;
                }
            }
        }
    }

    /**
     * An empty list gives false; otherwise true as soon as one node reports itself nearby.
     */
    private boolean isAnyNodeNearby(List<Node> nodes) {
        if(nodes.size()>0) {
            for(Node node : nodes) {
                if(node.isNearby()) return true;
            }
        }
        return false;
    }

    /**
     * Completes with the bytes stored under "data" for the given path, or null when no nearby node
     * yields them.
     */
    public Future<byte[]> retrieveBundleAsync(String dataPath) {
        return executor.submit(() -> {
            GetBundleThread getBundleThread = new GetBundleThread(dataPath);
            getBundleThread.run();
            return getBundleThread.getResult();
        });
    }

    /**
     * Completes with true only when the data layer accepted the item; a null or unconvertible
     * bundle gives false.
     */
    public Future<Boolean> setBundleAsync(Bundle bundle, String extraUri) {
        return executor.submit(() -> {
            SetBundleThread setBundleThread = new SetBundleThread(bundle, extraUri);
            setBundleThread.run();
            return setBundleThread.getResult();
        });
    }

    class GetNodesThread extends Thread {
        /**
         * Stays an empty list when the node query fails or is interrupted.
         */
        private List<Node> result = new ArrayList<>();
        @Override
        public void run() {
            // Tasks.await blocks and must not be called on the main thread, which is why this runs
            // through the executor.
            Task<List<Node>> task = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            try {
                List<Node> nodes = Tasks.await(task);
                result = nodes;
            } catch (ExecutionException e) {

            } catch (InterruptedException e) {

            }
        }

        public List<Node> getResult() {
            return result;
        }
    }

    class SendEventThread extends Thread {
        HashMap<String, Object> eventData;
        SendEventThread(HashMap<String, Object> eventData) {
            // A null map is replaced by an empty one, so serialization still gets an object.
            if(eventData != null) {
                this.eventData = eventData;
            }
            else {
                this.eventData = new HashMap<>();
            }
        }

        public HashMap<String, Object> getResult() {
            return this.eventData;
        }

        public void run() {
            Task<List<Node>> task = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            try {
                List<Node> nodes = Tasks.await(task);
                if(nodes.size()>0) {
                    // Serialized once and sent unchanged to every connected node, nearby or not.
                    byte[] data = ByteArraySerializer.serialize(eventData);
                    for(Node node : nodes) {
                        Task<Integer> sendMessageTask = Wearable.getMessageClient(App.getApplication()).sendMessage(node.getId(), "/sity/events", data);
                        try {
                            // A failure for one node is ignored so the loop goes on with the
                            // others.
                            Integer result = Tasks.await(sendMessageTask);
                        } catch (ExecutionException e) {
                        } catch (InterruptedException e) {
                        }
                    }
                }
                else {
                    GLog.i("WearCommunicator", "Aucune node trouvée !");
                }
            } catch (InterruptedException e) {
                GLog.i("WearCommunicator", "InterruptedException : "+e.getMessage());
            } catch (ExecutionException e) {
                GLog.i("WearCommunicator", "ExecutionException : "+e.getMessage());
            } catch (IOException e) {
                GLog.w("WearCommunicator", "IOException : "+e.getMessage(), e);
            }
        }
    }

    class GetBundleThread extends Thread {
        String bundleName;
        byte[] data;
        GetBundleThread(String bundleName) {
            this.bundleName = bundleName;
        }

        public byte[] getResult() {
            return data;
        }

        /**
         * Queries each nearby node in turn and waits for each answer; data ends with the value
         * from the last nearby node that either failed or returned an item, since a failure clears
         * it and a null item leaves it unchanged.
         */
        public void run() {
            Task<List<Node>> nodesTask = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            try {
                for(Node node : Tasks.await(nodesTask)) {
                    if(node.isNearby()) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("wear").authority(node.getId()).appendPath("sity")
                                .appendPath("data").appendPath(bundleName);
                        Task<DataItem> getDataItemTask = WearableCommunicator.instance().getDataClient().getDataItem(builder.build());
                        // Task listeners added without an executor run on the main thread, so the
                        // latch makes this thread wait until one of them has fired.
                        CountDownLatch latch = new CountDownLatch(1);

                        getDataItemTask.addOnSuccessListener((dataItem) -> {
                            if(dataItem != null) {
                                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                                data = dataMapItem.getDataMap().getByteArray("data");
                            }
                            else {
                                GLog.i("WearCommunicator", "Bundle null reçu : "+bundleName);
                            }
                            latch.countDown();
                        });
                        getDataItemTask.addOnFailureListener((e)-> {
                            GLog.i("WearCommunicator", "Impossible de récupérer le bundle : "+bundleName);
                            data = null;
                            latch.countDown();
                        });
                        // An interrupt here stops the wait and moves on to the next node.
                        try { latch.await(); } catch(InterruptedException e) { }
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class SetBundleThread extends Thread {
        Bundle message;
        String path;
        private boolean result = false;
        SetBundleThread(Bundle message, String path) {
            this.path = path;
            this.message = message;
        }

        public boolean getResult() {
            return result;
        }

        /**
         * Blocks until the put succeeds or fails, so getResult is final once run returns.
         */
        public void run() {
            Task<List<Node>> nodeTask = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            // Construit la requête
            PutDataMapRequest request = PutDataMapRequest.create("/sity/data/"+path);
            DataMap dataMap = request.getDataMap();

            // Traitement du bundle
            byte[] data = null;
            try {
                data = convertBundleToByteArray(this.message);
            }
            catch (IOException | IllegalStateException e) {
                GLog.w(this, "Error when converting bundle to byte array", e);
            }
            // When conversion fails or the bundle is null nothing is sent and result stays false.
            if(data != null) {
                dataMap.putByteArray("data", data);

                // LAunch request
                PutDataRequest dataRequest = request.asPutDataRequest();
                // Urgent requests are delivered to connected nodes without the usual batching
                // delay.
                dataRequest.setUrgent();
                Task<DataItem> putTask = Wearable.getDataClient(App.getApplication()).putDataItem(dataRequest);
                CountDownLatch latch = new CountDownLatch(1);
                putTask.addOnSuccessListener((dataItem) -> {
                    result = true;
                    latch.countDown();
                });
                putTask.addOnFailureListener((e) -> {
                    GLog.w(this, "Error when sending data to wearable", e);
                    result = false;
                    latch.countDown();
                });
                try { latch.await(); } catch(InterruptedException e) { }
            }
        }
    }

    /**
     * Returns null for a null bundle. Each value must be Serializable; a null value matches no
     * instanceof test and also throws IllegalStateException, which the caller catches.
     */
    private byte[] convertBundleToByteArray(Bundle bundle) throws IOException {
        byte[] data = null;
        if(bundle != null) {
            // Converting to hashmap
            HashMap<String, Serializable> map = new HashMap<>();
            Set<String> keySet = bundle.keySet();
            for(String key : keySet) {
                Object obj = bundle.get(key);
                if(obj instanceof String) map.put(key, (String) obj);
                else if(obj instanceof Number) map.put(key, (Number) obj);
                else if(obj instanceof Boolean) map.put(key, (Boolean) obj);
                else if(obj instanceof Serializable) map.put(key, (Serializable) obj);
                else {
                    throw new IllegalStateException("Cannot convert bundle key "+key+" to byte array");
                }
            }

            // Serializing
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(map);
            // Closing flushes the object stream into the byte buffer, so it must come before
            // toByteArray.
            objectOutputStream.close();
            data = byteArrayOutputStream.toByteArray();
        }
        return data;
    }

    public void setWatchScreenOn(boolean watchScreenOn) {
        // Read when deciding whether to trim navigation updates and by isCounterpartActive.
        this.isWatchScreenOn = watchScreenOn;
    }
}
