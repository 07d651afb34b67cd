package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The about dialog's rate button opens the app's store page.
 */
class RateAppClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	RateAppClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The link is the app-wide marketUrl, so changing it there changes this button.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WpcasaApp.getInstance(activity).marketUrl)));
	}
}
