package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Sort dialog by position: 0 recent (or colour), 1 hot, 2 random; the grid reloads.
 */
class SortSelectListener implements DialogInterface.OnClickListener {
	final ThumbListActivity activity;

	SortSelectListener(ThumbListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Position 0 gives mode 4 when a colour is set, else 1. Position 1 gives 2, and any other
		// position gives 3.
		activity.sortMode = which == 0 ? (activity.colorId != null ? 4 : 1) : which == 1 ? 2 : 3;
		activity.refreshActionBar();
		activity.reload(false);
	}
}
