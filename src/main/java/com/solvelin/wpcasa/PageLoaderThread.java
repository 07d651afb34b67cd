package com.solvelin.wpcasa;

import android.os.Handler;

import java.util.List;

/**
 * Loads the page the preview moves to and hands it (with the position to show) to the handler.
 */
class PageLoaderThread extends Thread {
	final PreviewActivity activity;
	final Handler handler;
	boolean searchMode;
	String searchQueries;
	int sortByMode;
	int pageCursor;
	String categoryId;
	int position;
	String sortDate;

	/**
	 * Call the setters before start(), because run reads the fields only once.
	 */
	PageLoaderThread(PreviewActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	void setSearchQueries(String searchQueries) {
		this.searchQueries = searchQueries;
	}

	void setSortByMode(int sortByMode) {
		this.sortByMode = sortByMode;
	}

	void setPageCursor(int pageCursor) {
		this.pageCursor = pageCursor;
	}

	void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	void setPosition(int position) {
		this.position = position;
	}

	void setSortDate(String sortDate) {
		this.sortDate = sortDate;
	}

	@Override
	public void run() {
		// Always sent as not from the search list and with no excludes. Colour, locale and default
		// category come from the activity, not from the setters.
		String url = PageLoadTask.buildUrl(pageCursor, searchMode, searchQueries, false, sortByMode, categoryId,
				sortDate, activity.colorId, activity.catLocale, activity.defaultCategory, null, activity.pageSize);
		// Stays null on any failure, and the handler then sends the preview back to the grid.
		List messages = null;
		try {
			messages = activity.thumbListDownloader.fetch(url, categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even on failure, so the handler always hears back. The position rides in what.
		handler.obtainMessage(position, messages).sendToTarget();
	}
}
