package com.solvelin.image;

import android.content.Context;

import java.util.HashMap;

/**
 * Hands out one open cache per folder name, so a recreated screen finds the cache it left open.
 */
public class ImageCacheFactory {
	private static final HashMap<String, ImageCache> caches = new HashMap<String, ImageCache>();

	public static synchronized ImageCache create(Context context, ImageCacheConfig config) {
		// A later config with an already open name gets the open cache, and its limits are
		// ignored.
		ImageCache cache = caches.get(config.name);
		if (cache == null) {
			// The application context, so a cache kept in this static map holds no screen.
			cache = new ImageCache(context.getApplicationContext(), config);
			caches.put(config.name, cache);
		}
		return cache;
	}

	static synchronized void remove(ImageCache cache) {
		// Removes only this very cache, so closing an old one leaves a newer one of the same name
		// open.
		if (caches.get(cache.config.name) == cache) {
			caches.remove(cache.config.name);
		}
	}
}
