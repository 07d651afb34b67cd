package com.solvelin.wpcasa.bookmark;

import android.content.Intent;

/**
 * A preview screen that shows the "downloaded" notification once MediaScanListener has scanned
 * the file.
 */
public interface DownloadNotifier {
	void showDownloadNotification(String title, boolean animated, String notificationTitle, Intent intent);
}
