package com.solvelin.wpcasa.lib;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloader's first cache tier: past ten lists the least recently used one moves to the
 * downloader's soft cache.
 */
class LruMap extends LinkedHashMap {
	/**
	 * With accessOrder true, the eldest entry is the least recently used one.
	 */
	LruMap(ThumbListDownloader downloader, int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// Eviction starts only on the eleventh entry, so ten stay. The evicted list stays
		// reachable through a SoftReference until memory runs low.
		if (size() > 10) {
			ThumbListDownloader.softCache.put(eldest.getKey(), new SoftReference(eldest.getValue()));
			return true;
		}
		return false;
	}
}
