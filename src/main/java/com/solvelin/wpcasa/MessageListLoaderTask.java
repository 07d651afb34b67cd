package com.solvelin.wpcasa;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the page the preview opens on (from its feed, else the backup feed) and shows the
 * wallpaper at position; without a page the preview returns to the grid.
 */
class MessageListLoaderTask extends AsyncTask<Void, Void, List> {
	final PreviewActivity activity;
	final int position;
	final String rssPath;
	final String rssPathBackup;

	MessageListLoaderTask(PreviewActivity activity, int position, String rssPath, String rssPathBackup) {
		this.activity = activity;
		this.position = position;
		this.rssPath = rssPath;
		this.rssPathBackup = rssPathBackup;
	}

	@Override
	protected List doInBackground(Void... params) {
		try {
			List list = activity.thumbListDownloader.fetch(rssPath, activity.categoryId);
			// A null list from the feed falls back to the backup feed. An exception from either
			// ends the load with null, as if neither had a page.
			return list != null ? list : activity.thumbListDownloader.fetch(rssPathBackup, activity.categoryId);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(List list) {
		// Neither feed gave a page, so there is nothing to show and the preview leaves after the
		// error.
		if (list == null) {
			activity.showPreviewError(PreviewActivity.ERROR_TYPE_PREVIEW, "");
			activity.returnToCaller();
			return;
		}
		// Copied, so the preview's list is its own and not the fetched one.
		activity.messages = new ArrayList(list);
		activity.showWallpaper(position);
	}
}
