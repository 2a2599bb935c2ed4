/*
 * Contract for a host that exposes a map controller and the factories for markers, for downloading
 * the map cache and for cleaning it.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.maps.cache.GMapCacheCleanerFactory;
import com.fenvelin.libs.maps.cache.GMapCacheDownloaderFactory;
import com.fenvelin.libs.maps.markers.GMarkerFactory;

public interface FenvelinMapFragmentInterface {
    public GMap getFenvelinMap();
    public GMarkerFactory getMarkerFactory();
    public GMapCacheDownloaderFactory getDownloaderFactory();
    public GMapCacheCleanerFactory getCleanerFactory();
}
