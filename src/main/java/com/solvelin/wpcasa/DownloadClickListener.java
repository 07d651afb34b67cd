package com.solvelin.wpcasa;

import android.app.Dialog;
import android.view.View;

/**
 * Offers the sizes the wallpaper can be downloaded in.
 */
class DownloadClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	DownloadClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog = activity.createSizeDialog();
		// Null means there is nothing to offer, and no dialog appears.
		if (dialog != null) {
			dialog.show();
		}
	}
}
