package com.solvelin.wpcasa;

import android.view.View;

/**
 * Switches between the fitted and the full-size preview.
 */
class PreviewModeClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	PreviewModeClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Any mode other than full size switches to full size.
		activity.previewMode = activity.previewMode == PreviewActivity.PREVIEW_MODE_FULLSIZE
				? PreviewActivity.PREVIEW_MODE_FITSIZE : PreviewActivity.PREVIEW_MODE_FULLSIZE;
		// The old preview is cleared before the view is built again in the new mode.
		activity.clearPreview();
		activity.initPreviewView();
		activity.updateZoomIcon();
	}
}
