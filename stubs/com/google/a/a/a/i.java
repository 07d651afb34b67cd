// Stand-in for an analytics tracker known to the code only by its obfuscated name
// com.google.a.a.a.i: not the real library. Its calls go to the GoogleAnalyticsTracker stand-in,
// which only logs: a() the instance, a(id, period, context) starts a session, a(category, action,
// label, value) an event, a(page) a page view, e() ends the session.
package com.google.a.a.a;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class i {
	private static final i INSTANCE = new i();
	private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	public static i a() {
		return INSTANCE;
	}

	public void a(String accountId, int dispatchPeriod, Context context) {
		tracker.startNewSession(accountId, dispatchPeriod, context);
	}

	public void a(String category, String action, String label, int value) {
		tracker.trackEvent(category, action, label, value);
	}

	public void a(String pageUrl) {
		tracker.trackPageView(pageUrl);
	}

	public void e() {
		tracker.stopSession();
	}
}
