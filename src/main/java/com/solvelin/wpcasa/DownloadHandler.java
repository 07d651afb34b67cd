package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Tells that a download has started, or that its size cannot be had (the button opens again).
 */
class DownloadHandler extends Handler {
	final PreviewActivity activity;

	DownloadHandler(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// what 1 means the download started; any other value is a failure.
		if (msg.what == 1) {
			Toast.makeText(activity, R.string.note_wallpaper_download_in_progress, Toast.LENGTH_SHORT).show();
		} else {
			activity.showSaveErrorToast();
			activity.downloadButton.setEnabled(true);
		}
	}
}
