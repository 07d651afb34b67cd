package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Closes the set wallpaper question.
 */
class SetWallpaperCancelListener implements DialogInterface.OnClickListener {
	SetWallpaperCancelListener(PreviewActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
