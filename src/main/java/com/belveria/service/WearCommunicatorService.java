/*
 * A deprecated wearable listener that forwards events rather than handling them. Changed data
 * items go to the WearableCommunicator singleton together with their type and raw bytes. Messages
 * on the "/sity/events" path that deserialize to a HashMap go to the same singleton as event maps.
 * Everything else falls back to the default WearableListenerService handling.
 */
package com.belveria.service;

import android.content.Intent;

import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.wearable.WearableCommunicator;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

@Deprecated
public class WearCommunicatorService extends WearableListenerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GLog.i("WearCommunicator", "Démarrage du service communicator");

        // Every branch returns the superclass result, so a null intent or null data only changes
        // which return is reached.
        if(intent == null){
            return super.onStartCommand(intent, flags, startId);
        }

        if(intent.getData()==null){
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);

        for (DataEvent dataEvent : dataEventBuffer) {
            // Deleted items are skipped. Each changed item is passed on with its raw "data" bytes,
            // which may be null.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = dataEvent.getDataItem();
                DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                byte[] bytes_data = dataMap.getByteArray("data");
                String uri = item.getUri().getPath();
                String[] splitedUri = uri.split("/");

                // The last URI path segment is used as the data type, as in the phone service.
                String data_type = splitedUri[splitedUri.length - 1];
                WearableCommunicator.instance().warnOnWearBundleReceived(data_type, bytes_data);
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        HashMap<String, Object> map = null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(messageEvent.getData());
             ObjectInputStream ois = new ObjectInputStream(bis)) {
            // Decoding failures leave map null, which routes the message to the superclass below.
            map = (HashMap<String, Object>) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // not an event map: left to the default handling below
        }
        // Both conditions are required. A message on another path, or an event path whose payload
        // is not a deserializable map, goes to the superclass.
        if (messageEvent.getPath().equals("/sity/events") && map != null) {
            WearableCommunicator.instance().warnOnWearEventReceived(map);
        } else {
            super.onMessageReceived(messageEvent);
        }

    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);

    }

    @Override
    public void onPeerDisconnected(Node node) {
        GLog.i("WearCommunicator", "onPeerDisconnected()");
    }

    public boolean isOnWearable() {
        // Delegates to AndroidUtils.isWear for the device check.
        return AndroidUtils.isWear();
    }

}
