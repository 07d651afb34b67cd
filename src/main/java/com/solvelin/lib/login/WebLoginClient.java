/*
 * A WebViewClient for WebLoginDialog that shares its loadingDialog and loginUrl fields.
 * onPageStarted shows the loading dialog, creating it when none exists, and onPageFinished
 * dismisses it and drops the reference. shouldOverrideUrlLoading keeps links on the login host in
 * the WebView and sends the rest to an ACTION_VIEW intent.
 */
package com.solvelin.lib.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebLoginClient extends WebViewClient
{
	final WebLoginDialog webLogin;

	WebLoginClient(WebLoginDialog parent)
	{
		super();
		webLogin = parent;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		if (webLogin.loadingDialog != null && webLogin.loadingDialog.isShowing())
		{
			webLogin.loadingDialog.dismiss();
			webLogin.loadingDialog = null;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (webLogin.loadingDialog == null)
		{
			webLogin.showLoadingDialog();
		}
		else
		{
			webLogin.loadingDialog.show();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Only the login site's pages load here, where the JS bridge is; links to other sites
		// open in the browser
		Uri uri = Uri.parse(url);
		// Hosts are compared ignoring case. Returning true below means the WebView never loads the
		// URL by itself.
		if (webLogin.loginUrl != null && Uri.parse(webLogin.loginUrl).getHost().equalsIgnoreCase(uri.getHost()))
		{
			view.loadUrl(url);
		}
		else
		{
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		return true;
	}
}
