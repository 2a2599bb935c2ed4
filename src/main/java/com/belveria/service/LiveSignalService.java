/*
 * Service built on BaseService that is also registered as a DataManagerListener. Every lifecycle,
 * listener, data-callback and listening method has an empty body, and the API client and receiver
 * fields are never assigned here. onStartCommand returns BaseService's result in both of its
 * branches.
 */
package com.belveria.service;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.service.ServiceEventListener;
import com.fenvelin.belveria.apiclient.GLVBelveriaApiClient;
import com.belveria.data.LiveSignal;

public class LiveSignalService extends BaseService implements DataManagerListener {
    /**
     * Event code exposed for listeners; nothing in this class sends it.
     */
    public final static int EVENT_SIGNAL_RECEIVED = 9841;

    private GLVBelveriaApiClient mApiClient;
    private BroadcastReceiver mConnectionStateReceiver;

    @Override
    public void onServiceCreated() {

    }

    @Override
    public void onServiceDestroyed() {

    }

    @Override
    protected void onListenerAdded(ServiceEventListener listener) {

    }

    @Override
    protected void onListenerRemoved(ServiceEventListener listener) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system restarts a service, gets the same
        // BaseService result as any other intent.
        if (intent==null) return super.onStartCommand(intent, flags, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    private void warnSignal(LiveSignal signal) {

    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int i, Object o) {

    }

    @Override
    public void onRequestFailed(DataManager dataManager, int i, Exception e) {

    }

    @Override
    public void onRequestInfo(DataManager dataManager, int i, Object o) {

    }

    public void startListening() {

    }

    public void stopListening() {

    }

}
