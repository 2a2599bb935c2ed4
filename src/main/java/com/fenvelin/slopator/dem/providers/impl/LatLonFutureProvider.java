/*
 * Shares one asynchronous computation per whole-degree cell. getFuture turns latitude and
 * longitude into an integer key; on a cache miss it asks the subclass for a Callable, submits it
 * to the executor and stores the Future. Callers get the Future without waiting and call get
 * themselves.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.slopator.dem.LatLonKeyHandler;
import com.fenvelin.slopator.tools.LRUCache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class LatLonFutureProvider<T>
{

    private final LRUCache<Integer, Future<T>> lruCache;
    private final ExecutorService executorService;

    LatLonFutureProvider(ExecutorService executorService, int maxCacheSize)
    {
        lruCache = new LRUCache<>(maxCacheSize);
        this.executorService = executorService;
    }

    protected abstract Callable<T> getCallable(int latitude, int longitude);

    public Future<T> getFuture(final int iLat, final int iLon)
    {
        final int key = LatLonKeyHandler.getKey(iLat, iLon);
        Future<T> future;
        // The miss check, submit and put sit under one lock, so two threads asking for the same
        // key share a task. getCallable runs inside the lock, so it should only build the task.
        synchronized (lruCache)
        {
            future = lruCache.get(key);
            if (future == null)
            {
                Callable<T> gridCallable = getCallable(iLat, iLon);
                future = executorService.submit(gridCallable);
                lruCache.put(key, future);
            }

        }
        return future;
    }

    /**
     * After clearing, the next request for any cell submits a new task; tasks already running are
     * not cancelled.
     */
    public void clearCache()
    {
        synchronized (lruCache)
        {
            lruCache.clear();
        }
    }
}
