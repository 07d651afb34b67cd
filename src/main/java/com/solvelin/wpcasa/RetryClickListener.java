package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The connection error dialog's retry: the screen starts over.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	RetryClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// recreate() destroys and rebuilds the activity, which runs its setup again.
		activity.recreate();
	}
}
