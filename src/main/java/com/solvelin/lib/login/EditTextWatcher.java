/*
 * Only afterTextChanged acts; the other two callbacks are empty.
 */
package com.solvelin.lib.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the input dialog's OK button once the text is at least minLength long.
 */
class EditTextWatcher implements TextWatcher {
    final InputShowListener owner;
    final Button positiveButton;

    EditTextWatcher(InputShowListener owner, Button positiveButton) {
    	this.owner = owner;
    	this.positiveButton = positiveButton;
    }
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void afterTextChanged(Editable s) {
		if (positiveButton != null) {
			// Rechecked after every edit: with minLength 3, "ab" keeps OK disabled and "abc"
			// enables it, and deleting a character disables it again.
			positiveButton.setEnabled(s.length() >= owner.dialog.minLength);
		}
	}
}
