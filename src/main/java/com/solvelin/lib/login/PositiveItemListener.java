/*
 * Mirrors the type 2 positive handler for three-button dialogs: dismiss, then report
 * onPositiveClick with the tag when a listener exists.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

/**
 * Type 3 positive button; reports onPositiveClick with the dialog tag.
 */
class PositiveItemListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    PositiveItemListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		this.dialog.dismiss();
		if (this.dialog.listener != null) {
			this.dialog.listener.onPositiveClick(this.dialog.tag);
		}
	}
}
