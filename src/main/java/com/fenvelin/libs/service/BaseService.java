/*
 * A base for Android services that keeps running once started, gives clients a binder with a weak
 * reference back to the service, and delivers events to registered listeners on the main thread.
 * Events raised before a client connects are cached, up to ten at a time. onServiceConnected
 * replays those that are no older than five seconds. Subclasses supply onServiceCreated and
 * onServiceDestroyed, and can hold a partial wake lock between wakeUp and letSleeping.
 * runAtService waits for a ServiceRunner to have a bound instance, then runs a callback on it.
 */
package com.fenvelin.libs.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.fenvelin.libs.memory.WeakList;
import com.fenvelin.libs.util.GLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

abstract public class BaseService extends Service {

    /**
     * Guards onServiceCreated so it runs at most once per service instance, even if onCreate is
     * reached again.
     */
    private boolean mAlreadyCreated = false;
    private PowerManager.WakeLock mWakeLock;
    private boolean mConnected = false;
    /**
     * Filled by warnEvent while mConnected is false and emptied by sendCachedEventsImmediatly;
     * once it holds 10 entries, further events are dropped.
     */
    private List<CachedEvent> mCachedEvents = new ArrayList<>();
    /**
     * One binder per service, returned by every onBind call.
     */
    private final IBinder mBinder = new FenvelinServiceBinder(this);
    private final WeakList<ServiceEventListener> mListeners = new WeakList<>();




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mAlreadyCreated) {
            return;
        } else {
            mAlreadyCreated = true;
        }
        GLog.d("ServiceManagement", "Service created: " + getClass().getName());
        onServiceCreated();
    }

    public abstract void onServiceCreated();

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLog.i("ServiceManagement", "Service destroyed: " + getClass().getName());
        onServiceDestroyed();
    }

    public abstract void onServiceDestroyed();



    /**
     * Warn about an event.
     */
    public void warnEvent(int eventType, Object obj) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (mConnected) {
            // Delivery is posted to the main looper, so listeners run on the main thread whatever
            // thread calls warnEvent; the listener snapshot is taken when the post runs, not when
            // it is queued.
            handler.post(() -> {
                List<ServiceEventListener> listeners = mListeners.toArrayList();
                for (ServiceEventListener listener : listeners) {
                    listener.onEvent(eventType, obj);
                }
            });
        } else {
            // Caches up to 10 events if service is not connected yet.
            if (mCachedEvents.size() < 10) {
                CachedEvent event = new CachedEvent(eventType, obj);
                mCachedEvents.add(event);
            }
        }
    }

    /**
     * Sends all cached events.
     */
    public void sendCachedEventsImmediatly() {
        // Iterates over a copy because warnEvent appends to mCachedEvents while mConnected is
        // false, which would break iteration of the live list.
        List<CachedEvent> events = new ArrayList<>(mCachedEvents);
        for (CachedEvent event : events) {
            // Skips events more than 5000 ms from now in either direction, e.g. an event cached at
            // t=1000 and replayed at t=7000 differs by 6000 and is dropped.
            if (Math.abs(System.currentTimeMillis() - event.time) > 5000) continue;
            warnEvent(event.eventType, event.data);
        }
        mCachedEvents.clear();
    }

    protected ArrayList<ServiceEventListener> getListeners() {
        return mListeners.toArrayList();
    }

    /**
     * Called when a listener is added.
     *
     * @param listener the listener that has been added
     */
    protected void onListenerAdded(ServiceEventListener listener) {

    }

    /**
     * Called when a listener is removed.
     *
     * @param listener the listener that has been removed
     */
    protected void onListenerRemoved(ServiceEventListener listener) {

    }

    /**
     * Called when a client is connected.
     */
    protected void onServiceConnected() {
        // Set before the replay so the replayed events take warnEvent's posting branch instead of
        // being cached again.
        mConnected = true;
        sendCachedEventsImmediatly();
    }

    /**
     * Called when a client is disconnected.
     */
    protected void onServiceDisconnected() {

    }


    /**
     * Binder giving clients access to the service.
     */
    public static class FenvelinServiceBinder extends Binder {

        /**
         * Because the reference is weak, getService returns null and the listener methods do
         * nothing once the service has been collected.
         */
        private final WeakReference<BaseService> serviceRef;

        public FenvelinServiceBinder(BaseService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Returns the service, or null if it has been collected.
         */
        public BaseService getService() {
            return serviceRef.get();
        }

        /**
         * Adds a listener.
         */
        public void addListener(ServiceEventListener listener) {
            BaseService service = serviceRef.get();
            if (service == null) return;
            // The contains check prevents duplicate registration, but onListenerAdded is still
            // called for a listener that was already present.
            if (!service.mListeners.contains(listener)) {
                service.mListeners.add(listener);
            }
            service.onListenerAdded(listener);
        }

        /**
         * Removes a listener.
         */
        public void removeListener(ServiceEventListener listener) {
            BaseService service = serviceRef.get();
            if (service == null) return;
            service.mListeners.remove(listener);
            service.onListenerRemoved(listener);
        }
    }


    private final class CachedEvent {
        public int eventType;
        public Object data;
        /**
         * Stamped at construction and compared by sendCachedEventsImmediatly against the replay
         * time.
         */
        public long time = System.currentTimeMillis();

        public CachedEvent(int eventType, Object data) {
            this.eventType = eventType;
            this.data = data;
        }
    }


    public interface ServiceCallback {
        void onExecute(BaseService service);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Keeps the device from sleeping as long as this method is not called.
     * Anyhow, all responsibility for sleeping is given to letSleeping.
     */
    @SuppressLint("InvalidWakeLockTag")
    protected void wakeUp() {

        // Already wakeup
        if (mWakeLock != null) return;


        int wakeLockType =
                PowerManager.PARTIAL_WAKE_LOCK;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // The partial wake lock keeps the CPU running and is acquired without a timeout, so it
        // stays held until letSleeping; the null check above stops a second acquire.
        mWakeLock = powerManager.newWakeLock(wakeLockType, "ServiceWakeLockTag");
        mWakeLock.acquire();
    }

    protected void letSleeping() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Cleared even when the lock was not held, so the next wakeUp builds a fresh lock.
        mWakeLock = null;
    }


    public static void runAtService(Class clazz, ServiceCallback sc) {
        ServiceRunner sr = ServiceRunner.getRunner(clazz);
        BaseService service = sr.getService();
        // Retries every 50 ms on the main looper with no limit until the runner has a service, and
        // getService logs a warning on each miss. The callback runs on the caller's thread if the
        // first attempt succeeds, otherwise on the main thread.
        if (service == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runAtService(clazz, sc);
                }
            }, 50);
        } else {
            sc.onExecute(service);
        }
    }

}
