/*
 * Keeps subscription activations up to date while the service is alive. On creation it listens to
 * GLVAboDataManager and sets an alarm that restarts this same service about every four hours. Each
 * start requests an activation update when a connection is available. Success and failure
 * callbacks are then filtered by caller id and request id and only logged.
 */
package com.fenvelin.libs.abo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenvelin.libs.abo.GLVAboDataManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.data.DataManager;
import com.fenvelin.libs.data.DataManagerListener;
import com.fenvelin.libs.data.GLVDataManagerCallerRequest;
import com.fenvelin.libs.exceptions.GLVExceptionWithCallerRequest;
import com.fenvelin.libs.service.BaseService;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.android.PendingIntents;

/**
 * Service that periodically updates the subscriptions activations.
 *
 */
@Deprecated
public class GLVAboCheckService extends BaseService implements DataManagerListener {

    public static final int ABO_CHECK_SUCCEEDED = 1;
    public static final int ABO_CHECK_FAILED = 2;
    private static final int DATAMANAGER_CALLER_ID = 10002;

    private Handler mHandler = new Handler();


    @Override
    public void onServiceCreated() {
        // Registration is needed for onRequestSuccess and onRequestFailed to be called;
        // onServiceDestroyed removes it again.
        GLVAboDataManager.instance().addListener(this);
        //Set up repeating check alarm
        Intent intent = new Intent(this, getClass());
        PendingIntent pi = PendingIntents.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR*4, pi);
    }

    @Override
    public void onServiceDestroyed() {
        GLVAboDataManager.instance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GLog.i("GLVAboCheckService", "service started");
        // Without a connection the update is skipped, not retried; the next attempt comes with the
        // next alarm or start request.
        if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
            GLog.i("GLVAboCheckService", "launching subscriptions activations update");
            GLVAboDataManager.instance().updateSubscriptionsActivations(new GLVDataManagerCallerRequest(DATAMANAGER_CALLER_ID));
        }
        else {
            GLog.i("GLVAboCheckService", "cannot launch subscriptions activations update - no connection available");
        }
        return START_STICKY;
    }

    @Override
    public void onRequestSuccess(DataManager dataManager, int donwloadManagerRequestId, Object result) {
        if(dataManager instanceof GLVAboDataManager){
            // The result is expected to be a Bundle carrying the originating request under
            // "caller_request".
            Bundle data = (Bundle) result;
            GLVDataManagerCallerRequest request = (GLVDataManagerCallerRequest) data.getSerializable("caller_request");
            // Results for other callers are ignored, for example PurchaseActivity's update with
            // caller id -9999 or GLVAboCheckIntentService's with 10009.
            if(request!=null && request.getCaller_id()==DATAMANAGER_CALLER_ID){
                if(donwloadManagerRequestId==1002){
                    GLog.i("GLVAboCheckService", "updateSubscriptionsActivations succeeded");
                }
            }
        }
    }

    @Override
    public void onRequestFailed(DataManager manager, int requestType, Exception exception) {
        if(manager instanceof GLVAboDataManager){
            // Any failure reported by GLVAboDataManager must be a GLVExceptionWithCallerRequest,
            // otherwise this cast throws ClassCastException.
            GLVDataManagerCallerRequest request = ((GLVExceptionWithCallerRequest)exception).getCallerRequest();
            if(request.getCaller_id()==DATAMANAGER_CALLER_ID){
                // The same request id, 1002, is checked in onRequestSuccess, so both outcomes of
                // the activation update are logged.
                if(requestType==1002){
                    GLog.i("GLVAboCheckService", "updateSubscriptionsActivations failed");
                    exception.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestInfo(DataManager manager, int requestType, Object info) {
    }



}
