package com.solvelin.wpcasa.bookmarkutils;

import com.solvelin.wpcasa.lib.WallpaperMessage;

/**
 * Holds one bookmark row of a sync: account id, save time, saved flag, root category id and the
 * wallpaper.
 */
public class Request {
	final WallpaperDataManager owner;
	
	String accountId;
	String saveTime;
	int saved;
	String rootCatId;
	WallpaperMessage message;

	public Request(WallpaperDataManager owner, String accountId, String saveTime, int saved, String rootCatId,
			WallpaperMessage message) {
		this.owner = owner;
		this.accountId = accountId;
		this.saveTime = saveTime;
		this.saved = saved;
		this.message = message;
		this.rootCatId = rootCatId;

	}
}
