/*
 * Process-wide singleton that carries events and bundles between phone and wearable over the
 * Wearable Data Layer and reports results to registered listeners. An event is a serialized map
 * sent as a message on "/sity/events" to each connected node. A bundle is flattened into a
 * serialized map and stored as an urgent data item under "/sity/data/<name>". Each send runs on
 * its own short-lived thread. Incoming payloads arrive through AbstractWearCommunicatorService or
 * BundleRequestThread and are decoded in the warnOn methods. Every listener callback is posted to
 * the main thread. A background thread checks reachability of the counterpart device every 25
 * seconds.
 */
package com.belveria.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.belveria.wear.WearEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WearCommunicator {
    /**
     * Created lazily by instance() and never cleared.
     */
    private static WearCommunicator __INSTANCE;

    // Handler on the main thread
    private Handler mCommunicatorHandler;
    /**
     * No deduplication is done. A listener added twice is notified twice, and a single remove
     * drops only its first copy.
     */
    private ArrayList<OnWearCommunicationListener> mListeners;

    /**
     * Last state recorded by setCounterpartReachable. It starts false, so the first positive check
     * fires onCounterpartReachable.
     */
    private boolean isCounterpartReachable = false;
    private final long COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS = 25000;
    /**
     * How long a wearable waits for SMARTPHONE_APP_AVAILABILITY_RESPONSE. It is kept below the 25
     * second interval, so each check's timeout fires before the next check resets
     * counterpartResponded.
     */
    private final long COUNTERPART_REACHABILITY_REQUEST_TIMEOUT_MILLIS = 5000;
    /**
     * Set false at the start of each wearable check and true by warnOnWearEventReceived when the
     * response arrives. It is atomic because the service callback and the timeout runnable run on
     * different threads.
     */
    private AtomicBoolean counterpartResponded = new AtomicBoolean(false);

    /**
     * The first call builds the instance, and its constructor starts a monitoring thread that
     * loops until interrupted.
     */
    public static WearCommunicator instance(){
        if(__INSTANCE == null){
            __INSTANCE = new WearCommunicator();
        }
        return __INSTANCE;
    }

    private WearCommunicator(){
        // Every listener notification is posted here, so listeners run on the main thread
        // whichever worker produced the result.
        mCommunicatorHandler = new Handler(Looper.getMainLooper());
        mListeners = new ArrayList<>();
        IntentFilter intent = new IntentFilter(Intent.ACTION_SEND);

        startMonitorReachabilityThread();
    }

    public void addListener(OnWearCommunicationListener listener){
        mListeners.add(listener);
    }

    public void removeListener(OnWearCommunicationListener listener){
        mListeners.remove(listener);
    }

    public boolean hasListener(OnWearCommunicationListener listener){
        return mListeners.contains(listener);
    }

    /**
     * Builds a new client on each call, with the main looper set in its options.
     * BundleRequestThread uses it to read data items.
     */
    public DataClient getDataClient() {
        Wearable.WearableOptions wearableOptions = new Wearable.WearableOptions.Builder().setLooper(Looper.getMainLooper()).build();
        return Wearable.getDataClient(App.getApplication(), wearableOptions);
    }
    public MessageClient getMessageClient() {
        Wearable.WearableOptions wearableOptions = new Wearable.WearableOptions.Builder().setLooper(Looper.getMainLooper()).build();
        return Wearable.getMessageClient(App.getApplication(), wearableOptions);
    }

    /**
     * All callbacks arrive on the main thread, posted by the warnOn methods over a copy of the
     * listener list.
     */
    public interface OnWearCommunicationListener{
        void onWearDataReceived(Bundle bundle, String bundleName);
        void onWearEventReceived(WearEvent event, HashMap<String, Object> bundle);
        void onCounterpartReachable();
        void onCounterpartUnreachable();
        void onWearEventSent(HashMap<String, Object> eventData);
        void onWearDataSent(Bundle bundle);
        void onNodesReceived(List<Node> nodes);
    }

    /**
     * Copies each bundle entry into a HashMap and Java-serializes the map; a null bundle gives
     * null. Strings, numbers and booleans are all Serializable, so only a non-serializable value
     * reaches the exception branch. That exception aborts the whole conversion, and
     * CommunicationDataThread then sends nothing.
     */
    private byte[] convertBundleToByteArray(Bundle bundle) throws IOException {
        byte[] bundleArray = null;
        if(bundle != null){
            HashMap<String, Serializable> bundleMap = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    bundleMap.put(key, (String) value);
                } else if (value instanceof Number) {
                    bundleMap.put(key, (Number) value);
                } else if (value instanceof Boolean) {
                    bundleMap.put(key, (Boolean) value);
                } else if (value instanceof Serializable) {
                    bundleMap.put(key, (Serializable) value);
                } else {
                    throw new IllegalStateException("Cannot convert bundle key " + key + " to byte array");
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(bundleMap);
            oos.close();
            bundleArray = baos.toByteArray();
        }
        return bundleArray;
    }

    private void startMonitorReachabilityThread() {
        MonitorReachabilityThread monitorReachabilityThread = new MonitorReachabilityThread();
        monitorReachabilityThread.start();
    }

    /**
     * Reverses convertBundleToByteArray, putting each value into the Bundle with its typed putter;
     * null input gives null. Integer, Long, Double and Float are tested before the general
     * Serializable branch so they keep their primitive putters. Serializable values that are also
     * Parcelable are stored as parcelables. Other numbers, such as Short, fall through to
     * putSerializable.
     */
    public Bundle convertByteArrayToBundle(byte[] bundleArray) throws IOException, ClassNotFoundException {
        Bundle b = null;
        if(bundleArray != null){
            HashMap<String, ? extends  Serializable> bundleMap = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(bundleArray);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The payload must be a serialized HashMap; any other top-level object fails this cast
            // with a ClassCastException.
            bundleMap = (HashMap<String, Serializable>) ois.readObject();
            b = new Bundle();
            for (String key : bundleMap.keySet()) {
                Object value = bundleMap.get(key);
                if (value instanceof String) {
                    b.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    b.putInt(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    b.putLong(key, ((Long) value).longValue());
                } else if (value instanceof Double) {
                    b.putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    b.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    b.putBoolean(key, (Boolean) value);
                } else if (value instanceof Serializable && value instanceof Parcelable) {
                    b.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    b.putSerializable(key, (Serializable) value);
                } else {
                    throw new IllegalStateException("Cannot convert" + key + " to a known bundle-supported object");
                }
            }
        }
        return b;
    }

    /**
     * CommunicationEventThread puts the event into the caller's map under "event", so a map passed
     * here is changed in place. A null event sends nothing and is only logged.
     */
    public void sendEventAsync(WearEvent event, HashMap<String, Object> data){
        if(event != null){
            new CommunicationEventThread(event, data).start();
        }else{
            GLog.i("WearCommunicator","Invalid or missing request number !");
        }
    }

    /**
     * Returns at once. The list arrives later through onNodesReceived.
     */
    public void getConnectedNodes() {
        new GetNodesThread().start();
    }

    /**
     * Blocks only its own thread on the node query. If the query fails, listeners are still
     * notified, with a null list.
     */
    class GetNodesThread extends Thread{

        GetNodesThread (){
        }

        @Override
        public void run() {
            Task<List<Node>> nodes = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            List<Node> nodeList = null;
            try {
                nodeList = Tasks.await(nodes);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            warnOnWearNodesReceived(nodeList);
        }
    }

    /**
     * Sends one event as a message on "/sity/events" to every connected node, where
     * AbstractWearCommunicatorService decodes it.
     */
    class CommunicationEventThread extends Thread{

        HashMap<String, Object> eventData;

        CommunicationEventThread(WearEvent eventToSend, HashMap<String, Object> data){
            if (data != null){
                eventData = data;
            }else{
                eventData = new HashMap<>();
            }
            // "event" is the key warnOnWearEventReceived reads the WearEvent from on the receiving
            // side.
            eventData.put("event", eventToSend);
        }

        @Override
        public void run(){
            Task<List<Node>> nodes = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            try {
                List<Node> nodeList = Tasks.await(nodes);
                // The node is connected
                if(nodeList.size() > 0){
                    // Serialized once and reused for every node.
                    byte[] bytesData = ByteArraySerializer.serialize(eventData);
                    for(Node node : nodeList){
                        Task<Integer> sendTask = Wearable.getMessageClient(App.getApplication()).sendMessage(node.getId(), "/sity/events", bytesData);
                        try {
                            Tasks.await(sendTask);
                            // Fires once per node that accepted the message, so two nodes give two
                            // onWearEventSent callbacks with the same map.
                            warnOnWearEventSent(eventData);
                        } catch (ExecutionException | InterruptedException e) {
                            // A failed send to one node does not stop the others
                        }
                    }
                }else{
                    GLog.i("WearCommunicator","Aucune node trouvée !");
                }
            } catch (InterruptedException e) {
                GLog.i("WearCommunicator", "InterruptedException : " + e.getMessage());
            } catch (ExecutionException e) {
                GLog.i("WearCommunicator", "ExecutionException : " + e.getMessage());
            } catch (IOException e) {
                GLog.w("WearCommunicator", "IOException : " + e.getMessage(), e);
            }
        }
    }

    /**
     * The other device sees the stored item through onDataChanged, or can read it on demand with
     * retrieveBundleAsync.
     */
    public void setDataAsync(Bundle bundle, String bundleName){
        new CommunicationDataThread(bundle, bundleName).start();
    }

    public void retrieveBundleAsync(String bundleName){
        new BundleRequestThread(bundleName).start();
    }

    class CommunicationDataThread extends Thread{

        String path;
        Bundle message;

        CommunicationDataThread(Bundle toSend, String path){
            this.path = path;
            message = toSend;
        }

        @Override
        public void run(){
            Task<List<Node>> nodes = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();

            // onDataChanged relies on the last segment of this path to recover the bundle name.
            // BundleRequestThread rebuilds the same path to read the item.
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/sity/data/" + path);
            DataMap put = dataMapRequest.getDataMap();
            byte[] bytes = null;
            try {
                bytes = convertBundleToByteArray(message);
            } catch (IOException | IllegalStateException e) {
                GLog.w(this, "Error when converting bundle to byte array", e);
            }
            if(bytes != null){
                put.putByteArray("data", bytes);
                PutDataRequest request = dataMapRequest.asPutDataRequest();
                // Asks the Data Layer to sync this item right away instead of batching it.
                request.setUrgent();
                Wearable.getDataClient(App.getApplication()).putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
                    @Override
                    public void onSuccess(DataItem dataItem) {
                        // Listeners receive the original Bundle, not the encoded bytes.
                        warnOnWearDataSent(path, message);
                    }
                });
            }

        }
    }

    /**
     * Reads the named data item from each nearby node. Each result goes through the same decoding
     * as pushed updates.
     */
    class BundleRequestThread extends Thread {

        String bundleName;

        BundleRequestThread(String bundleName){
            this.bundleName = bundleName;
        }

        @Override
        public void run(){
            Task<List<Node>> nodes = Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes();
            try {
                Iterator<Node> nodeList = Tasks.await(nodes).iterator();

                while(nodeList.hasNext()){
                    Node node = nodeList.next();
                    // Nodes that are not directly connected are skipped.
                    if(node.isNearby()){
                        Uri.Builder dataUriBuilder = new Uri.Builder();
                        dataUriBuilder.scheme("wear")
                                .authority(node.getId())
                                .appendPath("sity")
                                .appendPath("data")
                                .appendPath(bundleName);
                        Uri dataUri = dataUriBuilder.build();

                        Task<DataItem> dataItemTask = WearCommunicator.instance().getDataClient().getDataItem(dataUri);
                        dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
                            @Override
                            public void onSuccess(DataItem dataItem) {
                                // A missing item gives no listener callback, only a log line.
                                if(dataItem != null){
                                    byte[] data = DataMapItem.fromDataItem(dataItem).getDataMap().getByteArray("data");
                                    warnOnWearDataReceived(bundleName, data);
                                }else{
                                    GLog.i("WearCommunicator", "Bundle null reçu : " + bundleName);
                                }
                            }
                        });
                        dataItemTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                                GLog.i("WearCommunicator", "Impossible de récupérer le bundle : " + bundleName);
                            }
                        });
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wearable-side check. It clears the flag and asks the phone app to answer. After the 5 second
     * timeout, it reports whether a SMARTPHONE_APP_AVAILABILITY_RESPONSE arrived in between. The
     * send and the wait are both asynchronous, so this returns at once and the monitoring thread
     * goes straight to sleep.
     */
    private void startCounterpartReachabilityMonitoring(){
        GLog.i("COUNTERPART_REACHABILITY", "Starting counterpart reachability monitoring procedure. Setting counterpartResponded to false");
        counterpartResponded.set(false);
        sendEventAsync(WearEvent.SMARTPHONE_APP_AVAILABILITY_REQUEST, null);
        GLog.i("COUNTERPART_REACHABILITY", "Waiting for counterpart response...");
        // The timeout runs on the main thread, so on a wearable setCounterpartReachable is called
        // from there. On a phone it is called from task listeners instead.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(!counterpartResponded.get()){
                GLog.i("COUNTERPART_REACHABILITY", "Counterpart did not responded");
            }
            setCounterpartReachable(counterpartResponded.get());
        }, COUNTERPART_REACHABILITY_REQUEST_TIMEOUT_MILLIS);
    }

    /**
     * True when at least one node is directly connected; an empty list gives false.
     */
    private boolean isAnyNodeNearby(List<Node> nodes){
        if (nodes.size() > 0){
            for(Node node : nodes){
                if(node.isNearby()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each round starts asynchronous work and then sleeps 25 seconds, so rounds are about 25
     * seconds apart however long the work takes. A wearable probes the phone with an availability
     * request, while a phone only checks for a nearby node.
     */
    class MonitorReachabilityThread extends Thread{
        @Override
        public void run(){
            boolean terminate = false;
            while(!terminate){
                try {
                    if(AndroidUtils.isWear()){
                        startCounterpartReachabilityMonitoring();
                    }else{
                        Wearable.getNodeClient(App.getApplication().getApplicationContext()).getConnectedNodes()
                                .addOnSuccessListener(nodes -> setCounterpartReachable(isAnyNodeNearby(nodes)))
                                .addOnFailureListener(e -> setCounterpartReachable(false));
                    }
                    Thread.sleep(COUNTERPART_REACHABILITY_REQUEST_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    terminate = true;
                    // Restores the interrupt status, which catching the exception cleared.
                    Thread.currentThread().interrupt();
                    GLog.i("WearCommunicator", "Stopping MonitorReachabilityThread");
                }
            }
        }
    }

    /**
     * Notifies only when the state changes, so repeated equal results are silent. For example,
     * checks returning reachable, reachable, unreachable give one onCounterpartReachable and then
     * one onCounterpartUnreachable.
     */
    private void setCounterpartReachable(boolean reachable){

        if(!isCounterpartReachable && reachable){
            GLog.i("COUNTERPART_REACHABILITY", "isCounterpartReachable = true");
            warnOnCounterpartReachable();
        }else if(isCounterpartReachable && !reachable){
            GLog.i("COUNTERPART_REACHABILITY", "isCounterpartReachable = false");
            warnOnCounterpartUnreachable();
        }
        isCounterpartReachable = reachable;
    }

    void warnOnWearDataSent(String path, Bundle message){
            mCommunicatorHandler.post(() -> {
                // Iterating over a copy lets a listener remove itself during its callback without
                // disturbing the loop.
                ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
                for(OnWearCommunicationListener listener : listeners){
                    listener.onWearDataSent(message);
                }
        });
    }

    /**
     * Decodes on the calling thread and posts only successful results. A null or undecodable
     * payload, or one with an unsupported value, is logged and no listener hears of it.
     */
    void warnOnWearDataReceived(String bundleName, byte[] data){
        // Convert the received byte array into Bundle
        Bundle receivedBundle = null;
        try {
            receivedBundle = convertByteArrayToBundle(data);
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            GLog.w(this, "Error when converting byte array to bundle", e);
        }

        if(receivedBundle != null){
            final Bundle finalReceivedBundle = receivedBundle;
            mCommunicatorHandler.post(() -> {
                ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
                for(OnWearCommunicationListener listener : listeners){
                    listener.onWearDataReceived(finalReceivedBundle, bundleName);
                }
            });
        }else{
            GLog.i("WearCommunicator","Le bundle est vide !");
        }
    }

    void warnOnWearNodesReceived(List<Node> nodeList){
        GLog.i(this, "nodes list received");
        mCommunicatorHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
                for(OnWearCommunicationListener listener : listeners){
                    listener.onNodesReceived(nodeList);
                }
            }
        });
    }

    /**
     * Logs the whole map, including the event under "event".
     */
    void warnOnWearEventSent(HashMap<String, Object> sentData){
        GLog.i(this, "wear event sent: " + sentData);
        mCommunicatorHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
                for(OnWearCommunicationListener listener : listeners){
                    listener.onWearEventSent(sentData);
                }
            }
        });
    }


    /**
     * Expects the WearEvent under "event", as CommunicationEventThread puts it; a missing key
     * gives a null event that is still forwarded. The availability response is recorded at once,
     * before listeners are posted, so a pending timeout sees it. That response is also passed on
     * to listeners like any other event.
     */
    void warnOnWearEventReceived(final HashMap<String, Object> hashMap){
        // Get the event in a more convenient way
        final WearEvent event = (WearEvent) hashMap.get("event");

        GLog.i(this, "wear event received: " + hashMap);

        if(event == WearEvent.SMARTPHONE_APP_AVAILABILITY_RESPONSE){
            GLog.i("COUNTERPART_REACHABILITY", "Counterpart responded. Setting counterpartResponded to true");
            counterpartResponded.set(true);
        }

        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
            for(OnWearCommunicationListener listener : listeners){
                listener.onWearEventReceived(event, hashMap);
            }
        });

    }

    private void warnOnCounterpartUnreachable(){
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
            for(OnWearCommunicationListener listener : listeners){
                listener.onCounterpartUnreachable();
            }
        });
    }

    private void warnOnCounterpartReachable(){
        mCommunicatorHandler.post(() -> {
            ArrayList<OnWearCommunicationListener> listeners = new ArrayList<>(mListeners);
            for(OnWearCommunicationListener listener : listeners){
                listener.onCounterpartReachable();
            }
        });
    }

    /**
     * Reflects the last completed check, so it can lag by up to one polling interval plus, on a
     * wearable, the response timeout.
     */
    public boolean isCounterpartReachable() {
        return isCounterpartReachable;
    }

    public int getListenersCount() {
        return mListeners.size();
    }
}
