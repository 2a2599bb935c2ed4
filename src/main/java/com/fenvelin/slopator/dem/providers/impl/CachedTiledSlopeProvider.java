/*
 * Adds a per-tile future cache on top of DefaultTiledSlopeProvider. The first request for a tile
 * submits a task that fills a new yLen-by-xLen array through getSlopesDirect, and later requests
 * wait on that same Future. The map is guarded by its own monitor, and clearCache empties it
 * together with the parent caches.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.libs.maps.FutureCacheBuilder;
import com.fenvelin.slopator.dem.providers.TiledGridProvider;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CachedTiledSlopeProvider extends DefaultTiledSlopeProvider {
    private final LinkedHashMap<Integer, Future<float[][]>> futureCache;

    public CachedTiledSlopeProvider(TiledGridProvider tiledGridProvider, double multiplier, double cellSize, int divLog2) {
        super(tiledGridProvider, multiplier, cellSize, divLog2);
        this.futureCache = FutureCacheBuilder.getCache(maxCacheSize);
    }

    @Override
    public float[][] getSlopes(final int iLat, final int iLon, final int iTileY, final int iTileX) {
        Integer key = getKey(iLat, iLon, iTileY, iTileX);
        Future<float[][]> future;
        // Lookup and submit happen under one lock, so a key gets only one task while it stays in
        // the map. Waiting happens after the lock is released, so requests for other tiles are not
        // held up.
        synchronized (futureCache) {
            future = futureCache.get(key);
            if (future == null) {
                int yLen = this.yLen;
                int xLen = this.xLen;
                final float[][] slopes = new float[yLen][xLen];
                // The array is allocated here and filled in place by the task, which returns that
                // same array.
                future = getExecutorService().submit(new Callable<float[][]>() {
                    @Override
                    public float[][] call() throws Exception {
                        getSlopesDirect(slopes, iLat, iLon, iTileY, iTileX);
                        return slopes;
                    }
                });
                futureCache.put(key, future);
            }
        }
        try {
            return future.get();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void clearCache() {
        synchronized (futureCache) {
            futureCache.clear();
            super.clearCache();
        }
    }
}
