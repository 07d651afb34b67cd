package com.solvelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Decoded bitmaps in memory, measured in bytes, and the downloaded files on disk in the config's
 * folder under MemoryUtils.getCacheDir, the oldest dropped past the disk limit.
 */
public class ImageCache {
	/**
	 * Limits and folder name; the same config object the factory keys the cache by.
	 */
	final ImageCacheConfig config;
	final File dir;
	private final LruCache<String, Bitmap> memory;

	ImageCache(Context context, ImageCacheConfig config) {
		this.config = config;
		File root = MemoryUtils.getCacheDir(context);
		dir = new File(root != null ? root : context.getCacheDir(), config.name);
		// LruCache rejects a max size below 1, so a limit of 0 or less becomes 1 byte and nearly
		// nothing stays cached.
		memory = new LruCache<String, Bitmap>(Math.max(config.memCacheSize, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in bytes; a 100 x 50 ARGB_8888 bitmap has 400 row bytes, so it counts 400 *
				// 50 = 20,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	Bitmap get(String url) {
		Bitmap bitmap = memory.get(url);
		// ImageUtils.recycleImageView may have freed a bitmap that is still listed here.
		if (bitmap != null && bitmap.isRecycled()) {
			memory.remove(url);
			return null;
		}
		return bitmap;
	}

	void put(String url, Bitmap bitmap) {
		memory.put(url, bitmap);
	}

	File file(String url) {
		// The name is the URL's hashCode in decimal, which can start with a minus sign.
		return new File(dir, String.valueOf(url.hashCode()));
	}

	/** Drops the oldest files while the folder is past the disk limit. */
	synchronized void trimDisk() {
		long size = MemoryUtils.directorySize(dir);
		if (size <= config.diskCacheSize) {
			return;
		}
		File[] files = dir.listFiles();
		// Oldest first by last-modified time, so the loop below deletes from the front.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Stops as soon as the total is at or under the limit; a 12 MB folder with a 10 MB limit
		// loses its oldest files until at most 10 MB remain.
		for (int i = 0; i < files.length && size > config.diskCacheSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	void close() {
		memory.evictAll();
		// A later ImageCacheFactory.create for this name then builds a new cache.
		ImageCacheFactory.remove(this);
	}
}
