/*
 * Type 5 OK handler: dismisses the fragment, then passes the edit text's current contents and the
 * dialog tag to onResult.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

class InputConfirmListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    InputConfirmListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		// Dismissing does not clear the field, so the text is still readable; nothing is reported
		// without a listener.
		if (this.dialog.listener != null && this.dialog.editText != null) {
			this.dialog.listener.onResult(this.dialog.tag, this.dialog.editText.getText().toString());
		}
	}
}
