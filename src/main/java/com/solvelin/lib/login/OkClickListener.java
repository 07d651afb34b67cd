package com.solvelin.lib.login;

import android.content.DialogInterface;

/**
 * Type 2 default OK; reports onPositiveClick like the custom positive button.
 */
class OkClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    OkClickListener(AlertDialogFragment dialog) {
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
