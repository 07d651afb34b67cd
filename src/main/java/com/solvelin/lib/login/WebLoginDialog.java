/*
 * A full-screen dialog fragment that loads a web login page in a WebView with JavaScript enabled.
 * A LoginJsBridge named Solvelin lets the page report results to the LoginListener passed to
 * setListener. setArguments stores WebLoginUrl in loginUrl, and onSaveInstanceState with onCreate
 * carry it across recreation. onCreateView clears all cookies, then loads loginUrl with the locale
 * appended, and WebLoginClient shows and hides loadingDialog around each page load.
 */
package com.solvelin.lib.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvelin.resources.IdRes;
import com.solvelin.res.LayoutRes;

@SuppressLint("SetJavaScriptEnabled")
public class WebLoginDialog extends DialogFragment
{
	/**
	 * Set in onAttach; showLoadingDialog does nothing while it is null.
	 */
	private Context context = null;

	private WebView webView;

	/**
	 * Package-visible so that WebLoginClient can show, dismiss and clear it; it is null between
	 * page loads.
	 */
	AlertDialog loadingDialog;

	private LoginListener listener;

	/**
	 * Package-visible so that WebLoginClient can compare link hosts against it.
	 */
	String loginUrl;

	public void showLoadingDialog()
	{
		if (context != null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(LayoutRes.dlg_loading_layout, null);
			loadingDialog = new AlertDialog.Builder(context).setView(layout).create();
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	public void setListener(LoginListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			loginUrl = savedInstanceState.getString("WebLoginUrl");
			Log.i("WebLoginFragment", "url = " + loginUrl);
		}

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(LayoutRes.dlg_fragment_weblogin_layout, null);
		webView = (WebView) root.findViewById(IdRes.LoginWebview);
		
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);

	    // All cookies are cleared before the page loads, so any uname or unum cookie that
	    // onCookieLogin reads afterwards was set after this point.
	    CookieManager.getInstance().removeAllCookie();
		webView.requestFocus(View.FOCUS_DOWN);
		if (loginUrl != null)
		{
			// The page is localized by appending the current locale
			String url = loginUrl + "/" + getResources().getConfiguration().locale;
			// Example: locale en_US turns a loginUrl ending in /login into a request for
			// /login/en_US, since Locale.toString joins language and country with an underscore.
			webView.loadUrl(url);
		}
		
		// The bridge captures the listener that setListener stored before this view was created.
		webView.addJavascriptInterface(new LoginJsBridge(listener), "Solvelin");
		webView.setWebViewClient(new WebLoginClient(this));
		
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("WebLoginUrl", loginUrl);
	}

	@Override
	public void setArguments(Bundle args)
	{
		// Stores WebLoginUrl only in loginUrl; the bundle is not passed on to super.
		loginUrl = args.getString("WebLoginUrl");
	}
}
