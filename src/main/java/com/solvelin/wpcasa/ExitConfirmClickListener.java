package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The exit dialog's OK closes the screen.
 */
class ExitConfirmClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	ExitConfirmClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
