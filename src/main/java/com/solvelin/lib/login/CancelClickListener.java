/*
 * Type 2 default Cancel button handler: dismisses the fragment, then reports onNegativeClick with
 * the dialog tag when a listener is attached.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    CancelClickListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		if (this.dialog.listener != null) {
			this.dialog.listener.onNegativeClick(this.dialog.tag);
		}
	}
}
