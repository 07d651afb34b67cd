/*
 * Dismisses the fragment, then calls onNeutralClick with the tag; a missing listener, as after
 * onDetach, means the click is silently dropped.
 */
package com.solvelin.lib.login;

import android.content.DialogInterface;

/**
 * Type 3 neutral button; the only path that reports onNeutralClick.
 */
class NeutralClickListener implements DialogInterface.OnClickListener {
    final AlertDialogFragment dialog;
    
    NeutralClickListener(AlertDialogFragment dialog) {
    	this.dialog = dialog;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		if (this.dialog.listener != null) {
			this.dialog.listener.onNeutralClick(this.dialog.tag);
		}
	}
}
