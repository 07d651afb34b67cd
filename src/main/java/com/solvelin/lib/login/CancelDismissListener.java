/*
 * Type 5 Cancel button handler: only dismisses the fragment, so no AuthListener callback is made
 * and the typed text is dropped.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

class CancelDismissListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    CancelDismissListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
}
