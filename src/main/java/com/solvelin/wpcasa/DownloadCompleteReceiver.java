package com.solvelin.wpcasa;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A finished download: its result is shown, it no longer counts as active and the download
 * button opens again.
 */
class DownloadCompleteReceiver extends BroadcastReceiver {
	final PreviewActivity activity;

	DownloadCompleteReceiver(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 0 when the broadcast carries no id.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		activity.showDownloadResult(downloadId);
		activity.activeDownloads.remove(downloadId);
		// Reopens the download button.
		activity.downloadButton.setEnabled(true);
	}
}
