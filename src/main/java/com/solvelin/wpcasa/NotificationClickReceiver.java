package com.solvelin.wpcasa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A tap on a running download's notification opens the downloads list.
 */
class NotificationClickReceiver extends BroadcastReceiver {
	final PreviewActivity activity;

	NotificationClickReceiver(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not read, so any broadcast this receiver gets opens the list.
		activity.viewLog(null);
	}
}
