package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;

/**
 * Shows a loaded preview (or its error) and opens the buttons for it, the bookmark icon telling
 * whether the member has saved it.
 */
class PreviewLoadedHandler extends Handler {
	final PreviewActivity activity;

	PreviewLoadedHandler(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.hideProgress(2);
		// A too-large image shows its error and then carries on, so the preview and the buttons
		// open either way.
		if (msg.what == PreviewActivity.ERROR_TYPE_IMAGE_SIZE_LARGE) {
			activity.showPreviewError(PreviewActivity.ERROR_TYPE_IMAGE_SIZE_LARGE, (String) msg.obj);
		}
		activity.showPreview();
		activity.showButtons();
		// The bookmark state is read for the current wallpaperId, so the icon follows the shown
		// wallpaper.
		activity.flagButton.setImageResource(activity.bookmarks.isSaved(activity.userId, activity.wallpaperId)
				? R.drawable.ic_bookmarkb : R.drawable.barbtn_bookmark);
		// The buttons are enabled only here, once a load has finished.
		activity.flagButton.setEnabled(true);
		activity.nextButton.setEnabled(true);
		activity.prevButton.setEnabled(true);
	}
}
