package com.solvelin.wpcasa;

import android.view.View;

/**
 * Asks before setting the wallpaper.
 */
class SetWallpaperClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	SetWallpaperClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Builds a fresh confirmation dialog on every tap.
		activity.createSetWallpaperDialog().show();
	}
}
