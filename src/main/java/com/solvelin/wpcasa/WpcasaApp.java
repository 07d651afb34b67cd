package com.solvelin.wpcasa;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solvelin.lib.login.AppConfig;
import com.solvelin.lib.util.RequestHeader;

/**
 * The application object. It holds the build's settings and the login URLs the shared login code
 * reads; reach it through getInstance.
 */
public class WpcasaApp extends AppConfig {

	public String rootCatId = "0";
	public String storageFolderName = "Wpcasa";
	public String bannerAdUnitId = "YOUR_AD_UNIT_ID";
	public String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public String supportEmail = "contact@app.example";
	public String marketUrl = "market://details?id=com.solvelin.wpcasa";
	public String proSku = "remove_ads";
	public String configUrl = "http://api.photo-site.example/app/config?platform=android";
	/** 1: Play Store build, 2: Amazon Appstore build. */
	public int appMode = 1;
	/** The item count of the root category. */
	public int rootItemCount = 1000;
	public boolean rssEnabled = true;
	public boolean pushEnabled = true;
	public boolean avatarEnabled = true;
	public boolean downloadEnabled = true;
	public boolean categoryEnabled = true;
	public boolean janrainEnabled = true;
	public boolean previewEnabled = true;
	public boolean searchEnabled = true;
	public boolean bookmarksEnabled = true;
	public boolean trackingEnabled = true;
	public boolean takePhotoEnabled = true;
	public boolean dateNavigationEnabled = true;
	public boolean appRatingEnabled = true;
	public boolean cropEnabled = true;
	private GoogleAnalyticsTracker tracker;

	public static WpcasaApp getInstance(Context context) {
		// Casts the application context, so this works only when the manifest names this class as
		// the application.
		return (WpcasaApp) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = GoogleAnalyticsTracker.getInstance();
		// The 20 is the dispatch period in seconds.
		tracker.startNewSession("YOUR_ANALYTICS_ACCOUNT_ID", 20, this);
		// The locale is read once at startup, so a later locale change does not reach this URL.
		loginUrl = "http://api.photo-site.example/user/login?username=%1s&locale="
				+ getResources().getConfiguration().locale;
		refreshUrl = "http://api.photo-site.example/user/check_login";
		logoutUrl = "http://api.photo-site.example/user/logout";
		cookieDomain = "http://www.photo-site.example";
		altCookieDomain = "http://api.photo-site.example";
		webLoginUrl = "http://www.photo-site.example/login/mobiapp";
		requestHeaders = new RequestHeader[] { new RequestHeader("nasgn", null) };
	}

	public void trackEvent(String category, String action, String label, long value) {
		// value is cut to int, so values above Integer.MAX_VALUE wrap: 3000000000 becomes
		// -1294967296.
		tracker.trackEvent(category, action, label, (int) value);
	}

	public void trackScreen(String screenName) {
		tracker.trackPageView(screenName);
	}

	public void trackException(String description) {
		tracker.trackEvent("Exception", description, "", 0);
	}

	public void reportError(String description) {
		tracker.trackEvent("Error", description, "", 0);
	}

	/** The billing licence key, which this build is not given. */
	public String getPublicKey() {
		return null;
	}

	@Override
	public String getServerLoginUrl() {
		return loginUrl;
	}

	@Override
	public String getRootCategoryId() {
		return rootCatId;
	}

	@Override
	public String getFacebookAppId() {
		return "wpcasa";
	}

	@Override
	public String getFacebookLoginUrlFormat() {
		// Placeholders in order: token, root category id, locale.
		return "http://api.photo-site.example/user/facebook_login?token=%s&Rootcatid=%s&locale=%s";
	}

	@Override
	public String getGoogleLoginUrl() {
		return "http://api.photo-site.example/user/google_login";
	}
}
