/*
 * Receives Wearable Data Layer callbacks and hands their payloads to the WearCommunicator
 * singleton, which notifies its listeners. A changed data item is routed by the last segment of
 * its path, taken as the bundle name, and its raw "data" bytes are passed on still encoded. A
 * message on "/sity/events" is deserialized into a map and forwarded as an event. Anything else
 * falls through to the base class, and the connection callbacks only log.
 */
package com.belveria.service;

import android.content.Intent;
import android.net.Uri;

import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.util.HashMap;

public abstract class AbstractWearCommunicatorService extends WearableListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GLog.i("WearCommunicator", "Démarrage du service communicator");

        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }
        Uri ressource = intent.getData();
        if(ressource == null){
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);

        for(DataEvent dataEvent : dataEventBuffer){

            if (dataEvent.getType() == DataEvent.TYPE_CHANGED){
                DataItem dataItem = dataEvent.getDataItem();
                // Each item carries its payload under the "data" key, which is where
                // CommunicationDataThread writes it. Decoding into a Bundle happens later, in
                // warnOnWearDataReceived.
                byte[] data = DataMapItem.fromDataItem(dataItem).getDataMap().getByteArray("data");
                String[] split = dataItem.getUri().getPath().split("/");
                // For a path such as "/sity/data/profile", the split gives "", "sity", "data" and
                // "profile", so bundle is "profile".
                String bundle = split[split.length-1];

                // The first call to instance() also builds the communicator and starts its
                // reachability thread.
                WearCommunicator.instance().warnOnWearDataReceived(bundle, data);

            }else if (dataEvent.getType() == DataEvent.TYPE_DELETED){
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        HashMap<String, Object> dataHashMap = null;
        try {
            dataHashMap = (HashMap<String, Object>) ByteArraySerializer.deserialize(messageEvent.getData());
        } catch (IOException | ClassNotFoundException e) {
            // Undecodable messages are passed on to the default handling below
        }

        // Both conditions are required, so a message on the events path that failed to deserialize
        // also goes to the base class.
        if(messageEvent.getPath().equals("/sity/events") && dataHashMap != null){
            WearCommunicator.instance().warnOnWearEventReceived(dataHashMap);
        }else{
            super.onMessageReceived(messageEvent);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        GLog.i("AbstractWearCommunicatorService", "onPeerDisconnected()");
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        GLog.i("AbstractWearCommunicatorService", "onPeerConnected()");
    }

    public boolean isOnWearable(){
        return AndroidUtils.isWear();
    }

}
