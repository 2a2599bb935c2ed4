/*
 * Each start request, such as one sent by the four-hourly alarm, asks GLVAboDataManager to refresh
 * subscription activations under its own caller id and then stops the service.
 */
package com.fenvelin.libs.abo.service;

import android.app.IntentService;
import android.content.Intent;

import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.util.GLog;

public class GLVAboCheckIntentService extends IntentService  {

    public static final int EVENT_PRICE_CHANGED = 10000;
    /**
     * Caller id attached to the refresh request, so listeners that filter on caller id can
     * recognise this service's requests.
     */
    static final int DATAMANAGER_CALLER_ID = 10009;

    public GLVAboCheckIntentService() {
        super(GLVAboCheckIntentService.class.getName());
    }

    public GLVAboCheckIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GLog.d("GLVAboCheckIntentService", "Abo Checking started");
        GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID));
        stopSelf();
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        GLog.d("GLVAboCheckIntentService", "Abo Checking service destroyed");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

}
