/*
 * Base Wear OS listener service that relays incoming data-item changes and event messages to the
 * WearableCommunicator singleton and logs peer connection changes. Data items are keyed by the
 * last segment of their path, while messages are deserialized into maps and forwarded only from
 * one event path; everything else goes to the superclass handlers.
 */
package com.fenvelin.libs.wearable;

import android.content.Intent;
import android.net.Uri;

import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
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
        // Every branch delegates to the superclass; the intent and its data are only inspected,
        // never used.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final Uri data = intent.getData();
        if (data == null) return super.onStartCommand(intent, flags, startId);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        for (DataEvent event : dataEvents) {
            // Only changed items are forwarded; other event types are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                final DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                byte[] data = dataMap.getByteArray("data");
                // The key passed on is the final path segment, so an item at /a/b/route arrives as
                // route with its "data" bytes.
                String[] pathSegments = item.getUri().getPath().split("/");
                String wearablePath = pathSegments[pathSegments.length - 1];
                WearableCommunicator.instance().warnOnWearBundleReceived(wearablePath, data);
            }
        }
    }



    @Override
    public void onMessageReceived(MessageEvent event) {
        HashMap<String,Object> readyMessage = null;
        try {
            // A payload that fails to deserialize leaves readyMessage null, which routes the event
            // to the superclass instead of the communicator.
            readyMessage = (HashMap<String, Object>) ByteArraySerializer.deserialize(event.getData());
        } catch (IOException | ClassNotFoundException e) {
        }

        // Forwarding needs both the exact "/sity/events" path and a successfully deserialized map.
        if (event.getPath().equals("/sity/events") && readyMessage != null) {
            WearableCommunicator.instance().warnOnWearEventReceived(readyMessage);
        } else {
            super.onMessageReceived(event);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        GLog.i("AbstractWearCommunicatorService", "onPeerDisconnected()");
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        GLog.i("AbstractWearCommunicatorService", "onPeerConnected()");
    }


    /**
     * Reports the platform check from AndroidUtils rather than anything this service has observed.
     */
    public boolean isOnWearable() {
        return AndroidUtils.isWear();
    }
}
