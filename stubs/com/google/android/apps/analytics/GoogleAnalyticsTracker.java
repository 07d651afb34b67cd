// Stand-in for Google Analytics v1's GoogleAnalyticsTracker, which is not served: not the real
// library. It only logs what it is given; nothing is sent anywhere.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.d(TAG, "session " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String pageUrl) {
		Log.d(TAG, pageUrl);
	}

	public void stopSession() {
		Log.d(TAG, "session end");
	}
}
