/*
 * Sends a logout request in the background, then notifies the listener with message 5 and clears
 * the stored cookie, whatever the server answered.
 */
package com.solvelin.lib.login;

import android.os.AsyncTask;
import android.os.Bundle;

public class LogoutTask extends AsyncTask<String, Integer, String> {
	final LoginManager manager;

	public LogoutTask(LoginManager loginManager) {
		manager = loginManager;
    }

	@Override
	protected String doInBackground(String... params) {
		return runLogout(params);
	}

	protected String runLogout(String... params) {
		String logoutUrl = params[0];
		return manager.httpRequest(3, logoutUrl, null);
	}

	@Override
	protected void onPostExecute(String result) {
		onLogoutResult(result);
	}

	protected void onLogoutResult(String result) {
		// mode
		//     LOGIN = 1, LOGIN CHECK = 2, LOGOUT = 3
		if (manager.listener != null) {
			Bundle extras = new Bundle();
			extras.putInt("message", 5);
			manager.listener.onMessage(extras);
		}
		
		// Cleared even when the request failed, so PasswordLoginTask sees no cookie until the next
		// login stores one.
		manager.cookie = null;
	}
}
