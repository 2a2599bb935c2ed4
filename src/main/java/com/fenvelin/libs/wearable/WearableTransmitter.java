/*
 * Declares the shared contract for a wearable channel, letting WearableCommunicator send events,
 * list nodes, restart, relay received events and query reachability uniformly.
 */
package com.fenvelin.libs.wearable;

import com.google.android.gms.wearable.Node;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public interface WearableTransmitter {
    boolean isCounterpartReachable();

    void flagCounterpartResponded();
    void restart();

    Future<List<Node>> getConnectedNodesAsync();
    Future<Boolean> sendEventAsync(String eventValue, HashMap<String, Object> eventData, boolean force);

    void handleEventReceived(String event, HashMap<String, Object> extras);
    boolean isCounterpartActive();
}
