package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The about dialog's contact button writes an email to the support address.
 */
class ContactClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	ContactClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ACTION_SENDTO with a mailto URI is answered only by email apps.
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + WpcasaApp.getInstance(activity).supportEmail)));
	}
}
