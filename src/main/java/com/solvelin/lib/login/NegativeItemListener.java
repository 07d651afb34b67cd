/*
 * Same order as the type 2 negative handler: dismiss first, then report the tag, but only if an
 * AuthListener is still attached.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

/**
 * Type 3 negative button; reports onNegativeClick with the dialog tag.
 */
class NegativeItemListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    NegativeItemListener(AlertDialogFragment dialog) {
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
