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
	final boolean flagged;
	final boolean hidden;
	final boolean locked;

	ChildCatLoader(CatListActivity activity, String id, boolean refresh, boolean flagged, boolean hidden, boolean locked) {
		this.activity = activity;
		this.id = id;
		this.refresh = refresh;
		this.flagged = flagged;
		this.hidden = hidden;
		this.locked = locked;
	}

	@Override
	public void run() {
		try {
			CatFeedLoader.loadCats(activity.defaults.rootCatId, activity.defaults.bookmarksEnabled,
					activity.getResources(), activity.cacheDir.getAbsolutePath(), FeedType.ANDROID_SAX_CAT,
					activity.navLevel + 1, CatFeedLoader.buildFeedUrl(id, activity.localeName, flagged, hidden, locked),
					id, refresh, flagged, hidden, locked, activity.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
