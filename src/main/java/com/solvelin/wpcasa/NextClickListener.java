package com.solvelin.wpcasa;

import android.view.View;

/**
 * Next shows the following wallpaper, loading the next page at a page's end.
 */
class NextClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	NextClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Paging across page ends is goNext's job; this only forwards the tap.
		activity.goNext();
	}
}
