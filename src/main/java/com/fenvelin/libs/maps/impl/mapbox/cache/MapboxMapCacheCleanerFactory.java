/*
 * Picks the cleaner builder by where a download was recorded: an identifier with an area download
 * in TileCacheDatabase gets the raster cleaner, and any other identifier is treated as a vector
 * offline region.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import com.fenvelin.libs.maps.cache.GMapCacheCleaner;
import com.fenvelin.libs.maps.cache.GMapCacheCleanerFactory;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheCleaner;
import com.fenvelin.libs.maps.impl.fenvelin.cache.TileCacheDatabase;

public class MapboxMapCacheCleanerFactory implements GMapCacheCleanerFactory {
    @Override
    public GMapCacheCleaner.Builder getCleaner(String downloadIdentifier) {
        if (TileCacheDatabase.instance().getAreaDownload(downloadIdentifier) != null)
            return new FenvelinRasterMapCacheCleaner.Builder(downloadIdentifier);
        else
            return new MapboxVectorMapCacheCleaner.Builder(downloadIdentifier);
    }
}
