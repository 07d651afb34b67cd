package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The connection error and exit dialogs' exit/OK closes the screen.
 */
class ExitClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	ExitClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ignores which button was pressed; any button this listener is set on closes the screen.
		activity.finish();
	}
}
