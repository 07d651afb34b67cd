/*
 * Type 1 OK button handler: dismisses the fragment without calling the AuthListener, so a plain
 * message reports nothing back.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    DismissClickListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
}
