/*
 * Manages one runner per service class, kept in a static map, that starts, binds and stops that
 * service through the application context and routes listeners to it. For BaseService subclasses,
 * listeners are handed to the FenvelinServiceBinder once the ServiceConnection delivers it. For
 * other classes, each listener gets a LocalBroadcastManager receiver that filters on the class
 * name and is fed by the static warnEvent. isReady is true only while binder is non-null.
 * getService and getBinder return null until startServiceSmartly or startService has led to a
 * connection.
 */
package com.fenvelin.libs.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.memory.WeakList;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

public class ServiceRunner {

    private final Class mClass;
    private boolean isStarted = false;
    private boolean isReady = false;
    private boolean isBound = false;
    private WeakReference<BaseService> boundService = null;
    private WeakReference<BaseService.FenvelinServiceBinder> binder = null;
    private final WeakList<ServiceEventListener> mListeners = new WeakList<>();
    private final WeakHashMap<ServiceEventListener, BroadcastReceiver> receivers = new WeakHashMap<>();
    /**
     * Runners are created lazily per class and never removed, so each runner lives for the rest of
     * the process.
     */
    private final static HashMap<Class, ServiceRunner> INSTANCES = new HashMap<>();


    /**
     * A new ServiceRunner should be instantiated by getRunner method and NOT directly.
     */
    private ServiceRunner(Class clazz) {
        mClass = clazz;
    }

    /**
     * Returns the ServiceRunner for this class of service.
     */
    public synchronized static ServiceRunner getRunner(Class clazz) {
        return getRunner(clazz, false);
    }


    /**
     * Returns the ServiceRunner for this class of service.
     */
    public synchronized static ServiceRunner getRunner(Class clazz, boolean connectImmediatly) {
        ServiceRunner instance = INSTANCES.get(clazz);
        if (instance == null) {
            instance = new ServiceRunner(clazz);
            INSTANCES.put(clazz, instance);
            // Blocks the caller in 500 ms waits until isBound is true. doBindService sets isBound
            // as soon as bindService returns, so the loop ends once binding has been requested,
            // not when onServiceConnected runs.
            if (connectImmediatly && BaseService.class.isAssignableFrom(clazz)) {
                instance.startServiceSmartly();
                while (!instance.isBound) {
                    try {
                        synchronized (instance) {
                            instance.wait(500);
                        }
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        }
        return instance;
    }

    public static void warnEvent(IntentService service, int eventType, Parcelable parcelable) {
        // The action is the sender's class name, so only receivers registered by the runner for
        // that same class match.
        Intent intent = new Intent(service.getClass().getName());
        intent.putExtra("eventType", eventType);
        intent.putExtra("parcelable", parcelable);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /*
    Service management
     */

    /**
     * Adds a service listener to the list.
     */
    public void addServiceListener(ServiceEventListener listener) {
        // The listener is always stored locally. If a binder is already present it is also
        // registered with the service now; otherwise onServiceConnected registers every stored
        // listener later.
        if (BaseService.class.isAssignableFrom(mClass)) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                if (isReady()) {
                    // isReady only proves the WeakReference exists; its referent can still have
                    // been collected.
                    if (binder.get() != null) {
                        binder.get().addListener(listener);
                    }
                }
            }
        } else {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                IntentFilter theFilter = new IntentFilter();
                theFilter.addAction(mClass.getName());
                BroadcastReceiverServiceEventListener receiver = new BroadcastReceiverServiceEventListener(listener);
                LocalBroadcastManager.getInstance(App.getApplication()).registerReceiver(receiver, theFilter);
                // Kept so removeServiceListener can find and unregister the receiver; the
                // WeakHashMap holds the listener key weakly.
                receivers.put(listener, receiver);
            }
        }

        // TODO: Check if this writing force the list to be a WeakReferenceList.
        // Otherwise, we should set null and instantiate again.
    }

    /**
     * Removes the service listener from the list.
     */
    public void removeServiceListener(ServiceEventListener listener) {
        if (BaseService.class.isAssignableFrom(mClass)) {
            mListeners.remove(listener);
            if (isReady()) {
                if (binder.get() != null) {
                    binder.get().removeListener(listener);
                }
            }
        } else {
            mListeners.remove(listener);
            BroadcastReceiver receiver = receivers.get(listener);
            // A listener that was never added has no receiver, so nothing is unregistered.
            if (receiver != null) {
                LocalBroadcastManager.getInstance(App.getApplication()).unregisterReceiver(receiver);
            }
        }
    }



    /*
    Service bounding
     */

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Order matters here. Listeners are registered with the service before they get
        // onServiceConnected, and service.onServiceConnected runs last. Events it replays from its
        // cache therefore reach listeners that are already registered.
        public void onServiceConnected(ComponentName className, IBinder ibinder) {

            // The cast requires the bound service to return a FenvelinServiceBinder, as
            // BaseService.onBind does.
            final BaseService.FenvelinServiceBinder bbinder = (BaseService.FenvelinServiceBinder) ibinder;
            BaseService service = bbinder.getService();
            boundService = new WeakReference<>(service);
            if (boundService.get() != null) {
                binder = new WeakReference<>(bbinder);
                Log.i("Service", "Service connected");
                isBound = true;
                ArrayList<ServiceEventListener> listeners = mListeners.toArrayList();
                for (ServiceEventListener listener : listeners) {
                    binder.get().addListener(listener);
                }
                for (ServiceEventListener listener : listeners) {
                    listener.onServiceConnected(service);
                }
                service.onServiceConnected();
            }
            isReady = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service's process dies or crashes, not after
            // unbindService.
            isBound = false;
            binder = null;
            Log.i("Service", "Service disconnected");
            for (ServiceEventListener listener: mListeners.toArrayList()) {
                listener.onServiceDisconnected();
            }
            if (boundService != null) {
                if (boundService.get() != null) {
                    boundService.get().onServiceDisconnected();
                }
            }
            boundService = null;
            isReady = false;
        }
    };

    /**
     * Binds the runner instance to the service.
     */
    private void doBindService() {
        // Flags 0 omit BIND_AUTO_CREATE, so the bind does not create the service itself; both
        // start methods call startService first. isBound is set right away, without waiting for
        // the connection callback.
        if (!isBound) {
            Log.i("Service", "Service Success Connection: "+
                    App.getApplication().bindService(new Intent(App.getApplication(), mClass),
                    mConnection, 0));
            isBound = true;
        }
    }

    /**
     * Unbinds the runner instance from the service.
     */
    private void doUnbindService() {
        // Any exception from unbindService, such as an unregistered connection, is swallowed and
        // leaves the fields unchanged.
        try {
            if (isBound) {
                // Detach our existing connection.
                App.getApplication().unbindService(mConnection);
                isBound = false;
                // Android does not call onServiceDisconnected after an unbind, so the binder is
                // dropped here.
                binder = null;
                boundService = null;
            }
        } catch (Exception ignored) {

        }
    }


    /*
    Service starting
    */

    @Deprecated
    public void startService() {
        // A started runner ignores repeated starts until stopService resets isStarted.
        if (isStarted) return;

        Log.i("Service", "Starting Service");
        Intent intent = new Intent(App.getApplication(), mClass);
        App.getApplication().startService(intent);
        isStarted = true;
        doBindService();
    }

    public void startServiceSmartly() {
        if (isStarted) return;

        // At this point if service didn't started
        Log.i("Service", "Starting Service as foreground");
        Intent intent = new Intent(App.getApplication(), mClass);
        // On Android O and later, startForegroundService obliges the started service to call
        // startForeground shortly afterwards, which is left to the service class.
        if (serviceMustBeStartedInForeground()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				App.getApplication().startForegroundService(intent);
			} else {
				App.getApplication().startService(intent);
			}
		} else {
			App.getApplication().startService(intent);
		}
        isStarted = true;
        doBindService();
    }

    /**
     * Stops the service.
     */
    public void stopService() {
        // Unbinding first clears binder and boundService, so isReady and getService report no
        // service at once; listeners get no onServiceDisconnected call.
        doUnbindService();
        Log.i("Service", "Stopping Service");
        Intent intent = new Intent(App.getApplication(), mClass);
        App.getApplication().stopService(intent);
        isStarted = false;
    }


    /**
     * Gets the current service instance, or null if the service doesn't exists.
     */
    public BaseService getService() {
        // Returns null in two cases: no connection has been made or it was dropped, or the service
        // object has been collected.
        if (boundService == null) {
            Log.w("Service", "Warning! Service doesn't exists! Call is ignored.");
            return null;
        } else {
            if (boundService.get() == null) {
                Log.w("Service", "Warning! Service doesn't exists! Call is ignored.");
                return null;
            }
        }
        return boundService.get();
    }

    /**
     * Gets the current binder instance, or null if the service doesn't exists.
     */
    public BaseService.FenvelinServiceBinder getBinder() {
        if (binder == null) {
            Log.w("Service", "Warning! Binder doesn't exists! Call is ignored.");
            return null;
        } else {
            if (binder.get() == null) {
                Log.w("Service", "Warning! Binder doesn't exists! Call is ignored.");
                return null;
            }
        }
        return binder.get();
    }

    /**
     * Gets whether this service is ready to send messages to service.
     */
    public boolean isReady() {
        // Non-null only between onServiceConnected and onServiceDisconnected or stopService.
        return binder != null;
    }

    // Calls the service static method shouldBeStartedInForeground.
    // Throws error if not exists
    private boolean serviceMustBeStartedInForeground() {
        try {
            // getMethod finds only public no-argument methods, and invoke with a null receiver
            // only works for a static one. A missing method, an instance method, a null result or
            // a thrown exception all end in the RuntimeException below.
            Method method = mClass.getMethod("shouldBeStartedInForeground");
            return (boolean) method.invoke(null);
        } catch (Exception ex) {
            throw new RuntimeException("Please implement static method shouldBeStartedInForeground for Android 8+ support. Must return true or false, not null.");
        }
    }

}
