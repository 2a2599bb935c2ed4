/*
 * Adds hit counters to the LRU cache by counting every get as a lookup and every put as a miss, so
 * hits are lookups minus puts.
 */
package com.fenvelin.slopator.tools;

import com.fenvelin.slopator.dem.CacheStatistics;

/**
 * LRUCache that keeps some statistics about its usage
 */
public class LRUCacheWithStatistics<K,V> extends LRUCache<K, V> implements CacheStatistics{

	private int gets = 0;
	private int misses = 0;
	
	public LRUCacheWithStatistics(int maxSize) {
		super(maxSize);
	}
	
	@Override
	public V get(Object key) {
		gets++;
		return super.get(key);
	}
	
	@Override
	public V put(K key, V value) {
		misses++;
		return super.put( key, value);
	}
	
	@Override
	public double getHitRatio() {
		if (gets>0) {
			// For example, 10 gets and 3 puts give 7 hits and a ratio of 0.7.
			return (double)(gets-misses)/(double)gets;
		}
		else {
			return 0;
		}
	}
	
	@Override
	public int getHits() {
		return gets-misses;
	}
	
	@Override
	public int getMisses() {
		return misses;
	}

}
