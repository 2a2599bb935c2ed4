/*
 * Returns a raster cache cleaner builder whose download name is the given cache identifier.
 */
package com.fenvelin.libs.maps.impl.fenvelin.cache;

import com.fenvelin.libs.maps.cache.GMapCacheCleaner;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerFactory;

public class FenvelinMapCacheCleanerFactory implements GMapCacheCleanerFactory {

    @Override
    public GMapCacheCleaner.Builder getCleaner(String cacheLocalIdentifier) {
        return new FenvelinRasterMapCacheCleaner.Builder(cacheLocalIdentifier);
    }

}
