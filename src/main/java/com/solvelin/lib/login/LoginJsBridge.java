/*
 * Exposes loginSuccess to the web login page's JavaScript. It wraps the page's result in a message
 * 6 bundle, which LoginActivity.onMessage routes to onCookieLogin.
 */
package com.solvelin.lib.login;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

public class LoginJsBridge
{
	private LoginListener listener;
	
	public LoginJsBridge(LoginListener listener)
	{
		this.listener = listener;
	}
	
	// Called from the web login page's JavaScript
	@JavascriptInterface
	public void loginSuccess(int result)
	{
		if (listener != null)
		{
			Bundle args = new Bundle();
			args.putInt("message", 6);
			args.putInt("login_result", result);
			listener.onMessage(args);
		}
	}
}
