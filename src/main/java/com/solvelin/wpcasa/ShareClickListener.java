package com.solvelin.wpcasa;

import android.view.View;

/**
 * Shares the wallpaper shown.
 */
class ShareClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	ShareClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// All of the sharing work happens in shareImage.
		activity.shareImage();
	}
}
