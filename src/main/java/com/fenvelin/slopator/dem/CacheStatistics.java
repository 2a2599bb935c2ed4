/*
 * A read-only view of a cache's hit and miss counts and their ratio.
 */
package com.fenvelin.slopator.dem;

/**
 * Usage counts of a cache.
 */
public interface CacheStatistics {

	/**
	 * Hits over lookups, 0 before the first lookup.
	 */
	double getHitRatio();

	int getHits();

	int getMisses();
}
