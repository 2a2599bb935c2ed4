/*
 * Keeps a process-wide registry from notification name to the listener of each owner, guarded by
 * the instance's lock. Adding with an owner already registered for the name replaces its listener,
 * and removing the last owner of a name drops the name. Sending copies the listeners under the
 * lock and posts one task to the main looper of the context, which calls them in order of first
 * registration.
 */
package com.fenvelin.libs.app;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named notifications inside the application: listeners register for a notification name with an
 * owner (one listener per owner and name) and are called on the main thread of the sending context.
 */
public class ContextNotificationCenter {

    public interface NotificationListener {
        void onNotification(Object data);
    }

    /**
     * Created lazily under the class lock by instance().
     */
    private static ContextNotificationCenter sInstance;

    private final Map<String, Map<Object, NotificationListener>> mListeners = new HashMap<>();

    private ContextNotificationCenter() {
    }

    public static synchronized ContextNotificationCenter instance() {
        if (sInstance == null) {
            sInstance = new ContextNotificationCenter();
        }
        return sInstance;
    }

    public synchronized void addListener(Object owner, String name, NotificationListener listener) {
        Map<Object, NotificationListener> listeners = mListeners.get(name);
        if (listeners == null) {
            listeners = new LinkedHashMap<>();
            mListeners.put(name, listeners);
        }
        // LinkedHashMap keeps an owner's first position when its listener is replaced. The map
        // holds owners strongly until removeListener.
        listeners.put(owner, listener);
    }

    public synchronized void removeListener(Object owner, String name) {
        Map<Object, NotificationListener> listeners = mListeners.get(name);
        if (listeners != null) {
            listeners.remove(owner);
            if (listeners.isEmpty()) {
                mListeners.remove(name);
            }
        }
    }

    /**
     * Sends the notification to the listeners registered for this name, on the main thread of
     * the given context.
     */
    public void sendNotification(Context context, String name) {
        final List<NotificationListener> targets;
        synchronized (this) {
            Map<Object, NotificationListener> listeners = mListeners.get(name);
            if (listeners == null) return;
            // The copy lets listeners add or remove registrations while being called without
            // changing this list; a listener removed after this point still receives the
            // notification.
            targets = new ArrayList<>(listeners.values());
        }
        new Handler(context.getMainLooper()).post(() -> {
            for (NotificationListener listener : targets) {
                // Listeners always receive null as data.
                listener.onNotification(null);
            }
        });
    }
}
