package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Sets the wallpaper once the user has agreed.
 */
class SetWallpaperOkListener implements DialogInterface.OnClickListener {
	final PreviewActivity activity;

	SetWallpaperOkListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is ignored, so any button this listener is set on sets the wallpaper.
		activity.setWallpaper();
	}
}
