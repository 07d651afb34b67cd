package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A dialog's OK or cancel only closes it.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	OkClickListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Works for any button it is set on, whatever which is.
		dialog.dismiss();
	}
}
