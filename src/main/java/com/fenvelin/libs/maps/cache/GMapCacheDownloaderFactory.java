/*
 * Gives a downloader builder for an area name, a storage target and a bounding box.
 */
package com.fenvelin.libs.maps.cache;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.libs.PersistentProvider;

public interface GMapCacheDownloaderFactory {
	GMapCacheDownloader.Builder getDownloader(String area, PersistentProvider target, BBOX bbox);
}
