package com.solvelin.lib.login;

import android.app.Application;

import com.solvelin.lib.util.RequestHeader;

/**
 * The Application base class that the login library reads its server settings from.
 */
public abstract class AppConfig extends Application {
	/**
	 * Filled in by the app's subclass; the abstract getters below supply the rest.
	 */
	public String loginUrl;
	public String refreshUrl;
	/** The logout URL. */
	public String logoutUrl;
	public String cookieDomain;
	public String altCookieDomain;
	public String webLoginUrl;
	/**
	 * Sent with each login request, as RequestHeader describes.
	 */
	public RequestHeader[] requestHeaders;

	public abstract String getServerLoginUrl();

	public abstract String getRootCategoryId();

	public abstract String getFacebookAppId();

	public abstract String getFacebookLoginUrlFormat();

	public abstract String getGoogleLoginUrl();
}
