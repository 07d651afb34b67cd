package com.solvelin.wpcasa.bookmarkutils;

import com.solvelin.wpcasa.lib.WallpaperMessage;

/**
 * Holds one pending load: cache key, URL, page number, title and any known message.
 */
public class Request {
	final WallpaperDataManager owner;
	
	String key;
	String path;
	int page;
	String title;
	WallpaperMessage message;

	public Request(WallpaperDataManager owner, String key, String path, int page, String title,
			WallpaperMessage message) {
		this.owner = owner;
		this.key = key;
		this.path = path;
		this.page = page;
		this.message = message;
		this.title = title;

	}
}
