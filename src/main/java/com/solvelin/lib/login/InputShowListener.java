/*
 * Runs when the dialog appears and, for type 5 only, hands the positive button to an
 * EditTextWatcher on the input field.
 */
package com.solvelin.lib.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

class InputShowListener implements DialogInterface.OnShowListener {
    final AlertDialogFragment dialog;
    
    InputShowListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onShow(DialogInterface dialog) {
		if (this.dialog.type == 5) {
			
			final AlertDialog d = (AlertDialog) dialog;
			Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
			this.dialog.editText.addTextChangedListener(new EditTextWatcher(this, positiveButton));
			
			// OK starts disabled only when minLength is above 0 and the field is empty; with
			// minLength 4 and prefilled text "ab", OK starts enabled.
			if (this.dialog.minLength > 0 && TextUtils.isEmpty(this.dialog.editText.getEditableText().toString()) && positiveButton != null) {
				positiveButton.setEnabled(false);
			}
		}
	}
}
