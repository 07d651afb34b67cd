package com.solvelin.image;

/**
 * Settings of one image cache: the folder name under the app's cache directory, the disk limit and
 * the memory limit, both in bytes.
 */
public class ImageCacheConfig {
	public final String name;
	public final long diskCacheSize;
	/**
	 * Memory limit in bytes, 4 MB unless set; ImageCache raises values below 1 to 1.
	 */
	public int memCacheSize = 4 * 1024 * 1024;

	public ImageCacheConfig(String name, long diskCacheSize) {
		this.name = name;
		this.diskCacheSize = diskCacheSize;
	}
}
