package com.solvelin.wpcasa;

import android.content.Context;

import com.solvelin.lib.login.AppConfig;
import com.solvelin.lib.util.RequestHeader;

public class WpcasaApp extends AppConfig {

	public String rootCatId = "0";

	public static WpcasaApp getInstance(Context context) {
		return (WpcasaApp) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loginUrl = "http://api.photo-site.example/user/login?username=%1s&locale="
				+ getResources().getConfiguration().locale;
		refreshUrl = "http://api.photo-site.example/user/check_login";
		accountId = "http://api.photo-site.example/user/logout";
		cookieDomain = "http://www.photo-site.example";
		altCookieDomain = "http://api.photo-site.example";
		webLoginUrl = "http://www.photo-site.example/login/mobiapp";
		requestHeaders = new RequestHeader[] { new RequestHeader("nasgn", null) };
	}

	public void trackEvent(String category, String action, String label, long value) {
	}

	public void trackScreen(String screenName) {
	}

	public void trackException(String description) {
	}

	public void reportError(String description) {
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
		return "http://api.photo-site.example/user/facebook_login?token=%s&Rootcatid=%s&locale=%s";
	}

	@Override
	public String getGoogleLoginUrl() {
		return "http://api.photo-site.example/user/google_login";
	}
}
