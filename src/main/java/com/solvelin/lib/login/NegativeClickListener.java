/*
 * Dismisses the fragment before the callback runs; the callback is skipped when no listener is
 * attached, for example after onDetach cleared it.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

/**
 * Type 2 custom negative button; reports onNegativeClick with the dialog tag.
 */
class NegativeClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    NegativeClickListener(AlertDialogFragment dialog) {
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
