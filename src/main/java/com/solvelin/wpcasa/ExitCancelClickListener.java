package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The exit dialog's cancel only closes it.
 */
class ExitCancelClickListener implements DialogInterface.OnClickListener {
	ExitCancelClickListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
