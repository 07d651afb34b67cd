package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the page the preview moved to (obj) and shows the wallpaper at position (what); without
 * a page the preview returns to the grid.
 */
class PageLoadedHandler extends Handler {
	final PreviewActivity activity;

	PageLoadedHandler(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Null means the fetch threw or the feed gave nothing.
		if (msg.obj == null) {
			// Progress 2 is hidden on this path before the preview returns.
			activity.hideProgress(2);
			activity.showPreviewError(PreviewActivity.ERROR_TYPE_PREVIEW, "");
			activity.returnToCaller();
			return;
		}
		// Copied, so the preview keeps its own list.
		activity.messages = new ArrayList((List) msg.obj);
		activity.showWallpaper(msg.what);
	}
}
