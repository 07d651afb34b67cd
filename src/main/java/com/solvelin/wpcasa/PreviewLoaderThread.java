package com.solvelin.wpcasa;

import android.os.Handler;

import com.solvelin.wpcasa.lib.ImageTooLargeException;

/**
 * Downloads the shown wallpaper's preview into the activity, then tells its handler (what 0, or
 * the too-large error type with the size).
 */
class PreviewLoaderThread extends Thread {
	final PreviewActivity activity;
	final Handler handler;

	PreviewLoaderThread(PreviewActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			activity.previewBitmap = activity.loadBitmap(activity.bookmarks.getThumbnailPath(activity.sampleSize,
					activity.wallpaperMessage));
			// what 0 means success. The handler takes the bitmap from the activity.
			handler.sendEmptyMessage(0);
		} catch (ImageTooLargeException e) {
			// Cleared, so an earlier wallpaper's bitmap does not stay in place after a too-large
			// one.
			activity.previewBitmap = null;
			handler.obtainMessage(PreviewActivity.ERROR_TYPE_IMAGE_SIZE_LARGE, e.getMessage()).sendToTarget();
		}
	}
}
