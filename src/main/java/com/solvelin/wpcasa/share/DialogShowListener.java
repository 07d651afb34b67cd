/*
 * Defers the preview until the dialog is shown. It then passes the fragment's own file path and
 * image view back into its loadPreview.
 */
package com.solvelin.wpcasa.share;

import android.content.DialogInterface;

class  DialogShowListener implements DialogInterface.OnShowListener {
	
	final UploadDialogFragment fragment;

	DialogShowListener(UploadDialogFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		fragment.loadPreview(fragment.filePath, fragment.imageView);
	}

}
