/*
 * Applies a choice from the thumbnail-size dialog to the upload activity. Items 0, 1 and 2 set the
 * column setting to 2, 3 and -3 and update the menu title to match; any other index leaves both
 * unchanged. In every case the grid is refreshed and the setting saved.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.DialogInterface;

import com.solvelin.wpcasa.R;

class ThumbSizeClickListener implements DialogInterface.OnClickListener {
	final UploadWallpaperActivity activity;

	ThumbSizeClickListener(UploadWallpaperActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			activity.thumbColumns = 2;
			activity.thumbSizeItem.setTitle(R.string.button_thumbsize_big);
		} else if (which == 1) {
			activity.thumbColumns = 3;
			activity.thumbSizeItem.setTitle(R.string.button_thumbsize_small);
		} else if (which == 2) {
			activity.thumbColumns = -3;
			activity.thumbSizeItem.setTitle(R.string.button_thumbsize_portrait);
		}
		activity.refreshGrid();
		// The value is stored as a string under "thumb_size", for example "-3", and commit writes
		// it before returning.
		activity.defaultPrefs.edit()
				.putString("thumb_size", activity.thumbColumns + "").commit();
	}

}
