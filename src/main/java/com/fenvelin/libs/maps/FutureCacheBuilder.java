/*
 * Builds LinkedHashMaps of Future values that act as least-recently-used caches bounded by
 * maxCacheSize.
 */
package com.fenvelin.libs.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class FutureCacheBuilder {

    private static final boolean LRU_CACHE_ACCESS_ORDER = true;
    private static final float LRU_CACHE_LOAD_FACTOR = 0.75f;

    @SuppressWarnings("serial")
    public static <K, T> LinkedHashMap<K, Future<T>> getCache(final
                                                              int maxCacheSize) {
        return new LinkedHashMap<K, Future<T>>(maxCacheSize,
                LRU_CACHE_LOAD_FACTOR, LRU_CACHE_ACCESS_ORDER) {

            @Override
            protected boolean removeEldestEntry(
                    Map.Entry<K, Future<T>> eldest) {
                // Access order keeps the least recently read or written entry eldest, so with a
                // limit of 3, adding a fourth key evicts that entry.
                return size() > maxCacheSize;
            }
        };
    }

}
