/*
 * Picks a downloader builder by provider type: a raster provider gets a
 * FenvelinRasterMapCacheDownloader builder carrying the download name, provider and area.
 */
package com.fenvelin.libs.maps.impl.fenvelin.cache;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.cache.GMapCacheDownloader;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;

public class FenvelinMapCacheDownloaderFactory implements GMapCacheDownloaderFactory {
    @Override
    public GMapCacheDownloader.Builder getDownloader(String downloadName, PersistentProvider provider, BBOX area) {
        GMapCacheDownloader.Builder builder = null;

        if (provider instanceof PersistentRasterProvider) {
            builder = new FenvelinRasterMapCacheDownloader.Builder(downloadName, provider, area);
        }

        // Any other provider, including null (instanceof is false for null), gets a null result.
        return builder;
    }
}
