package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.List;

/**
 * Adds a loaded page (its number in what, its wallpapers in obj) to the grid, or shows the
 * connection error dialog when the page could not be had.
 */
class PageHandler extends Handler {
	final ThumbListActivity activity;

	PageHandler(ThumbListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressBar.setVisibility(View.GONE);
		activity.pageTasks.remove(msg.what);
		if (msg.obj == null) {
			// Boxed so that remove takes the page number itself, not an index. The failed page can
			// then be requested again.
			activity.loadedPages.remove(Integer.valueOf(msg.what));
			activity.showDialog(ThumbListActivity.DIALOG_CONNECTION_ERROR);
			return;
		}
		activity.thumbAdapter.addAll((List) msg.obj);
		activity.loadedPage = msg.what;
		// Sort mode 3 (random) leaves the page menu's title as it was.
		if (activity.pageMenuItem != null && activity.sortMode != 3) {
			activity.pageMenuItem.setTitle("P." + msg.what);
		}
	}
}
