/*
 * Negative-button handler for the crop dialog; it only dismisses the dialog and never uses the
 * stored fragment reference.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.DialogInterface;

class CropCancelClickListener implements DialogInterface.OnClickListener {
	final CropWallpaperDialogFragment fragment;

	CropCancelClickListener(CropWallpaperDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
