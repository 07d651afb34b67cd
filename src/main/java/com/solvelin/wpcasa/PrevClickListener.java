package com.solvelin.wpcasa;

import android.view.View;

/**
 * Previous shows the wallpaper before, loading the previous page at a page's start.
 */
class PrevClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	PrevClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Paging across a page's start is goPrevious's job; this only forwards the tap.
		activity.goPrevious();
	}
}
