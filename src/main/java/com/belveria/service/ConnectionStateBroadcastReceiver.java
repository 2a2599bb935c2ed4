package com.belveria.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.connectivity.http.HttpRequest;
import com.fenvelin.libs.util.GLog;

import java.net.HttpURLConnection;

public class ConnectionStateBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Matches the CONNECTION_STATE_RECEIVER_NAME action only when the data has the "event" scheme,
     * as every intent sent here does.
     */
    public static final IntentFilter INTENT_FILTER;
    public static final String CONNECTION_STATE_RECEIVER_NAME = "ConnectionStateChangeBroadcastReceiver";
    public static final String EXTRA_CONNECTION_STATE = "connectionState";
    public static final String EXTRA_WIFI_STATE = "wifiState";
    public static final String EXTRA_DATA_STATE = "dataState";

    static {
        INTENT_FILTER = new IntentFilter(CONNECTION_STATE_RECEIVER_NAME);
        INTENT_FILTER.addDataScheme("event");
    }

    private Handler mHandler;

    @Override
    public void onReceive(final Context context, final Intent intent){
        // Bound to the looper of the thread running onReceive, so the broadcast helpers post back
        // to that thread from the worker.
        mHandler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleOnReceive(context, intent);
            }
        };
        // The HTTP check runs off the receiving thread because Android disallows network calls on
        // the main thread.
        new Thread(runnable).start();

    }

    private void handleOnReceive(Context context, Intent intent){
        GLog.i("MapboxDownload", "handleOnReceive");
        if(FenvelinConnectivityManager.getInstance().isWifiEnabled()){
            GLog.i("MapboxDownload", "Wifi enabled");
            /*  On doit faire un test de la connexion ici, avec une requête vers google.com.
                Dans le cas où la requête passe, on tente de mettre à jour les tuiles et les données.*/
            boolean connectivity = false;
            try {
                HttpRequest request = new HttpRequest("https://www.google.com","GET");
                int code = request.code();
                // Only 2xx counts: 200 or 204 pass, while 301 or 404 fail.
                connectivity = code >= HttpURLConnection.HTTP_OK & code < HttpURLConnection.HTTP_MULT_CHOICE;

                // A failed check or an exception broadcasts nothing at all, neither connected nor
                // disconnected.
                if(connectivity){
                    broadcastWifiEvent(context, true);
                    broadcastConnectionEvent(context, true);

                    startMapDownloadServiceIfNeeded();
                    startDataDownloadServiceIfNeeded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }else if(FenvelinConnectivityManager.getInstance().isMobileEnabled()){
            GLog.i("MapboxDownload", "Mobile enabled");

            // There is no HTTP check here: it reports Wi-Fi disabled, data enabled and connection
            // enabled.
            broadcastWifiEvent(context, false);
            broadcastDataEvent(context, true);
            broadcastConnectionEvent(context, true);

            startMapDownloadServiceIfNeeded();
            startDataDownloadServiceIfNeeded();

        }else{
            // Neither Wi-Fi nor mobile is enabled, so only a disconnected event is sent.
            broadcastConnectionEvent(context, false);
        }
    }

    public void broadcastWifiEvent(final Context context, final boolean enabled){

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(CONNECTION_STATE_RECEIVER_NAME);
                intent.setData(Uri.parse("event://wifiState/"+(enabled ? "enabled" : "disabled")));
                intent.putExtra(EXTRA_WIFI_STATE, enabled);
                // On Android O and later the intent stays inside the process through
                // LocalBroadcastManager; earlier versions broadcast it through the application
                // context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    App.getApplication().sendBroadcast(intent);
                }
            }
        });
    }

    public void broadcastDataEvent(final Context context, final boolean enabled){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(CONNECTION_STATE_RECEIVER_NAME);
                intent.setData(Uri.parse("event://dataState/"+(enabled ? "enabled" : "disabled")));
                intent.putExtra(EXTRA_DATA_STATE, enabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    App.getApplication().sendBroadcast(intent);
                }
            }
        });
    }

    public void broadcastConnectionEvent(final Context context, final boolean enabled){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(CONNECTION_STATE_RECEIVER_NAME);
                intent.setData(Uri.parse("event://connectionState/"+(enabled ? "enabled" : "disabled")));
                intent.putExtra(EXTRA_CONNECTION_STATE, enabled);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    App.getApplication().sendBroadcast(intent);
                }
            }
        });
    }

    public void startMapDownloadServiceIfNeeded(){
        // A paused download is resumed with false; otherwise a fresh download is started.
        if(MapDownloadService.isPaused()){
            GLog.i("MapboxDownload", "Resuming map download service");
            MapDownloadServiceController.instance().resumeDownload(false);
        }else{
            GLog.i("MapboxDownload", "Starting map download service");
            MapDownloadServiceController.instance().startDownload();
        }
    }

    public void startDataDownloadServiceIfNeeded(){
        // Called on every connected result, leaving any deduplication to the controller.
        DataDownloadServiceController.instance().start();
    }

}
