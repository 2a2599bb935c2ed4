/*
 * Gives a cleaner builder for the named download.
 */
package com.fenvelin.libs.maps.cache;

public interface GMapCacheCleanerFactory {
	GMapCacheCleaner.Builder getCleaner(String downloadName);
}
