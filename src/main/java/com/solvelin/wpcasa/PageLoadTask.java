package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.List;

/**
 * Loads one page of the grid's feed (a category by sort, date or colour, or a search) and hands it
 * to the activity's handler; a null list means the feed could not be had.
 */
class PageLoadTask extends AsyncTask<Void, Void, List> {
	/** Server order per sort mode: 1 recent, 2 hot, 3 random (a random page of recent), 4 colour, 5 bookmarks. */
	static final String[] ORDERS = { "recent", "recent", "download", "recent", "color", "set" };

	final ThumbListActivity activity;
	final int page;

	PageLoadTask(ThumbListActivity activity, int page) {
		this.activity = activity;
		this.page = page;
	}

	/** A page of the feed, pageSize rows long: the old screens count 15 a page (40 for bookmarks). */
	static String buildUrl(int page, boolean searchMode, String query, boolean fromList, int sortMode,
			String categoryId, String sortDate, String colorId, String locale, String rootCatId, List excludeIds,
			int pageSize) {
		// A null list sends an empty exclude_cat_ids. Ids are joined with commas, so [4, 9] gives
		// 4,9.
		String excludes = excludeIds == null ? "" : TextUtils.join(",", excludeIds);
		if (searchMode) {
			// Search ignores sort mode, category, colour and date, and always asks for recent
			// order.
			return String.format("http://cdn.pictures.example/search/items?page=%s&sorder_by=recent&lang=%s&from_list=%s&Rootcatid=%s&search_string=%s&exclude_cat_ids=%s&per_page=%s",
					page, locale, fromList ? "1" : "0", rootCatId, URLEncoder.encode(query), excludes, pageSize);
		}
		// sortMode indexes ORDERS directly, so it must stay within 0 to 5. Colour and date are
		// appended only when set.
		return String.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s&per_page=%s",
				page, categoryId, ORDERS[sortMode], excludes, pageSize)
				+ (colorId != null ? "&color=" + colorId : "") + (sortDate != null ? "&add_date=" + sortDate : "");
	}

	String url() {
		return buildUrl(page, activity.searchMode, activity.searchQuery, activity.fromSearchList, activity.sortMode,
				activity.categoryId, activity.sortDate, activity.colorId, activity.locale, activity.defaultCategoryId,
				activity.excludeIds, activity.pageSize);
	}

	@Override
	protected List doInBackground(Void... params) {
		try {
			// Any failure becomes a null list, which the handler shows as a connection error.
			return activity.thumbDownloader.fetch(url(), activity.categoryId);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(List items) {
		// The page number rides in what, so the handler knows which page arrived even if pages
		// finish out of order.
		activity.handler.obtainMessage(page, items).sendToTarget();
	}
}
