/*
 * Chooses a downloader builder from the provider's type, sending raster providers to the raster
 * downloader and vector providers to the vector downloader.
 */
package com.fenvelin.libs.maps.impl.mapbox.cache;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.cache.GMapCacheDownloader;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.impl.fenvelin.cache.FenvelinRasterMapCacheDownloader;
import com.fenvelin.libs.maps.libs.PersistentProvider;
import com.fenvelin.libs.maps.libs.PersistentRasterProvider;
import com.fenvelin.libs.maps.libs.PersistentVectorProvider;

public class MapboxMapCacheDownloaderFactory implements GMapCacheDownloaderFactory {
    @Override
    public GMapCacheDownloader.Builder getDownloader(String downloadIdentifier, PersistentProvider provider, BBOX bbox) {
        // Raster is tested first, so a provider implementing both interfaces gets the raster
        // downloader; a provider of neither type yields null, which callers must handle.
        if (provider instanceof PersistentRasterProvider)
            return new FenvelinRasterMapCacheDownloader.Builder(downloadIdentifier, provider, bbox);
        else if (provider instanceof PersistentVectorProvider)
            return new MapboxVectorMapCacheDownloader.Builder(downloadIdentifier, provider, bbox);
        else
            return null;
    }
}
