/*
 * A bounded LinkedHashMap whose eviction is driven by the map's own insertion hook.
 */
package com.fenvelin.slopator.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries: adding one more drops the least recently used.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	public LRUCache(int maxSize) {
		// Access order, so a get makes the entry the most recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// LinkedHashMap calls this after each insertion, and returning true drops the eldest
		// entry, so a put never leaves more than maxSize entries. A maxSize of 0 drops each entry
		// as soon as it is added.
		return size() > maxSize;
	}
}
