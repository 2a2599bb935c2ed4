/*
 * A base class for data managers that tell registered listeners when a request succeeds, fails or
 * reports intermediate info. Listeners are held in a WeakList. Every notification is posted to the
 * main looper, so callbacks run on the main thread whichever thread raised them.
 */
package com.fenvelin.libs.data;

import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.memory.WeakList;

import java.util.ArrayList;

public abstract class BaseDataManager implements DataManager {
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final WeakList<DataManagerListener> _listeners = new WeakList<>();

    @Override
    public void addListener(DataManagerListener listener) {
        synchronized (_listeners) {
            // The contains check stops a listener from being registered twice and so notified
            // twice for each event.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(DataManagerListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    protected void warnSuccess(final int caller_id, final Object data) {
        _handler.post(() -> {
            // The loop runs over a fresh copy, so a listener can add or remove listeners inside
            // its callback without disturbing iteration. The listener set is read when the posted
            // task runs, not when warnSuccess is called.
            for (DataManagerListener listener : new ArrayList<>(_listeners.toArrayList())) {
                listener.onRequestSuccess(BaseDataManager.this, caller_id, data);
            }
        });
    }

    protected void warnError(final int caller_id, final Exception e) {
        _handler.post(() -> {
            // Same posting and copy-before-iterating pattern as warnSuccess, delivering the
            // exception to onRequestFailed.
            for (DataManagerListener listener : new ArrayList<>(_listeners.toArrayList())) {
                listener.onRequestFailed(BaseDataManager.this, caller_id, e);
            }
        });
    }

    protected void warnInfo(final int caller_id, final Object data) {
        _handler.post(() -> {
            for (DataManagerListener listener : new ArrayList<>(_listeners.toArrayList())) {
                listener.onRequestInfo(BaseDataManager.this, caller_id, data);
            }
        });
    }


}
