package com.solvelin.wpcasa.lib;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Reads one page of the wallpaper feed at url into WallpaperMessages, as WallpaperDataManager
 * parses the current screens' rows. Returns null when the feed cannot be had, and no rows past
 * the feed's end (where it answers "0").
 */
public final class FeedLoader {

	private FeedLoader() {
	}

	public static ArrayList load(FeedType type, String url, String user, String password, String browseId,
			int timeout) throws Exception {
		// A failed download gives null, which callers tell apart from an empty page.
		String text = NetworkUtils.downloadString(url);
		if (text == null) {
			return null;
		}
		ArrayList messages = new ArrayList();
		// A body with no '[', such as "0", is an empty page, not a failure.
		if (text.indexOf('[') < 0) {
			return messages;
		}
		// Text before the first '[' is skipped. A malformed array throws out of load rather than
		// returning partial rows.
		JSONArray array = new JSONArray(text.substring(text.indexOf('[')));
		for (int i = 0; i < array.length(); i++) {
			messages.add(WallpaperDataManager.getInstance().parseWallpaper(array.getJSONObject(i)));
		}
		return messages;
	}
}
