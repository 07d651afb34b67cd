package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The about dialog's OK only closes it.
 */
class AboutOkClickListener implements DialogInterface.OnClickListener {
	AboutOkClickListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
