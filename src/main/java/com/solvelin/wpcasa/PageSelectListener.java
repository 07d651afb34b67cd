package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Go to page: the grid starts over at the picked page.
 */
class PageSelectListener implements DialogInterface.OnClickListener {
	final ThumbListActivity activity;

	PageSelectListener(ThumbListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The rows hold page numbers as text, so a row "7" opens page 7.
		int page = Integer.parseInt((String) ((AlertDialog) dialog).getListView().getItemAtPosition(which));
		activity.thumbAdapter.clear();
		// Pending loads are cancelled before the grid restarts, so a late page cannot land in the
		// emptied grid.
		activity.cancelPendingTasks();
		activity.loadedPages.clear();
		activity.showPage(page, false);
	}
}
