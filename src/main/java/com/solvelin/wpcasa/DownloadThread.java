package com.solvelin.wpcasa;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Handler;

import com.solvelin.wpcasa.util.WallpaperSizes;

import java.io.File;

/**
 * Hands the wallpaper at the chosen size to the download manager, into the app's download folder,
 * and tells the handler (what 1 with the download id, 0 when the size cannot be had).
 */
class DownloadThread extends Thread {
	final PreviewActivity activity;
	final Handler handler;
	/**
	 * The chosen size as width, then height.
	 */
	final int[] sizes;
	String wallpaperId;

	DownloadThread(PreviewActivity activity, Handler handler, int[] sizes) {
		this.activity = activity;
		this.handler = handler;
		this.sizes = sizes;
	}

	void setWallpaperId(String wallpaperId) {
		this.wallpaperId = wallpaperId;
	}

	@Override
	public void run() {
		String url = WallpaperSizes.buildThumbImageUrl(activity.wallpaperMessage, sizes[0], sizes[1], -1);
		if (url == null) {
			// The button stays closed until DownloadHandler reopens it.
			handler.sendEmptyMessage(0);
			return;
		}
		String fileName = activity.buildFileName(sizes);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(activity.appName + " - " + fileName);
		request.setMimeType("image/jpeg");
		// downloadDir is joined to the name without a separator, so it must end with one.
		request.setDestinationUri(Uri.fromFile(new File(activity.downloadDir + fileName)));
		long downloadId = activity.downloadManager.enqueue(request);
		// Kept by download id, so the completion receiver can find the wallpaper and file name.
		activity.activeDownloads.put(downloadId, wallpaperId);
		activity.downloadFileNames.put(downloadId, fileName);
		// The id travels as a boxed Long in obj.
		handler.obtainMessage(1, downloadId).sendToTarget();
	}
}
