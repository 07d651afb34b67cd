/*
 * Positive-button handler for the crop dialog; it ignores the dialog and the button index and
 * calls the fragment's submitCrop.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.DialogInterface;

class CropConfirmClickListener implements DialogInterface.OnClickListener {
	final CropWallpaperDialogFragment fragment;

	CropConfirmClickListener(CropWallpaperDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.submitCrop();
	}
}
