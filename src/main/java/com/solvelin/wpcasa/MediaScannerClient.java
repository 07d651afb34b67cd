package com.solvelin.wpcasa;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has a downloaded file scanned into the gallery and then shows the notification that opens it.
 */
class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
	final PreviewActivity activity;
	final MediaScannerConnection connection;
	final String path;
	final String mimeType;
	final String name;
	final boolean showNotification;

	MediaScannerClient(PreviewActivity activity, Context context, String path, String mimeType, String name,
			boolean showNotification) {
		this.activity = activity;
		this.path = path;
		this.mimeType = mimeType;
		this.name = name;
		this.showNotification = showNotification;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String scannedPath, Uri uri) {
		if (uri != null && showNotification) {
			activity.showDownloadNotification(name, true, path, new Intent(Intent.ACTION_VIEW, uri));
		}
		connection.disconnect();
	}
}
