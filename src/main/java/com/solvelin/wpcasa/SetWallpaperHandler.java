package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Ends the set wallpaper wait and tells how it went.
 */
class SetWallpaperHandler extends Handler {
	final PreviewActivity activity;

	SetWallpaperHandler(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// The wait dialog closes and the button is enabled again whatever the outcome. what 1
		// means success; anything else means failure.
		activity.setWallpaperDialog.dismiss();
		activity.setWallpaperButton.setEnabled(true);
		Toast.makeText(activity, msg.what == 1 ? R.string.note_wallpaper_set_success
				: R.string.note_wallpaper_set_failed, Toast.LENGTH_SHORT).show();
	}
}
