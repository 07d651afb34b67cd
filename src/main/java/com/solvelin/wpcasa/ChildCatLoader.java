/*
 * Each instance fetches one category's feed one level below the activity's navLevel. It takes the
 * root id, the bookmark setting and the cache folder path from the activity.
 */
package com.solvelin.wpcasa;

import com.solvelin.wpcasa.lib.FeedType;
import com.solvelin.wpcasa.util.CatFeedLoader;

/**
 * Fetches a category's child list into the cache ahead of a drill-down.
 */
class ChildCatLoader extends Thread {
	final CatListActivity activity;
	final String id;
	final boolean refresh;
	final boolean byDate;
	final boolean byColor;
	final boolean bySearch;

	ChildCatLoader(CatListActivity activity, String id, boolean refresh, boolean byDate, boolean byColor, boolean bySearch) {
		this.activity = activity;
		this.id = id;
		this.refresh = refresh;
		this.byDate = byDate;
		this.byColor = byColor;
		this.bySearch = bySearch;
	}

	@Override
	public void run() {
		try {
			// The return value is not kept; the thread runs loadCats only for its effect.
			CatFeedLoader.loadCats(activity.defaults.rootCatId, activity.defaults.bookmarksEnabled,
					activity.getResources(), activity.cacheDir.getAbsolutePath(), FeedType.ANDROID_SAX_CAT,
					activity.navLevel + 1, CatFeedLoader.buildFeedUrl(id, activity.localeName, byDate, byColor, bySearch),
					id, refresh, byDate, byColor, bySearch, activity.getPackageName());
		} catch (Exception e) {
			// Any failure is printed and the thread ends; nothing is retried here.
			e.printStackTrace();
		}
	}
}
