package com.solvelin.lib.login;

import android.graphics.Bitmap;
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
		view.loadUrl(url);
		return true;
	}
}
