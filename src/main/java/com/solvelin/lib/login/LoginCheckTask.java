package com.solvelin.lib.login;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Asks the server whether the session is still logged in (mode 2) and passes a numeric answer to
 * the listener as message 4.
 */
public class LoginCheckTask extends AsyncTask<String, Integer, String> {
	final LoginManager manager;
        
	public LoginCheckTask(LoginManager loginManager) {
		manager = loginManager;
    }

	@Override
	protected String doInBackground(String... params) {
		return runLoginCheck(params);
	}

	protected String runLoginCheck(String... params) {
		String checkUrl = params[0];
		return manager.httpRequest(2, checkUrl, null);
	}

	@Override
	protected void onPostExecute(String result) {
		onLoginResult(result);
	}

	protected void onLoginResult(String result) {
		// mode
		//     LOGIN = 1, LOGIN CHECK = 2, LOGOUT = 3
		if(result != null && !result.isEmpty() && manager.listener != null) {
			Bundle extras = new Bundle();
			extras.putInt("message", 4);
			try {
				// Whitespace such as a trailing newline is trimmed first, so an answer of " 1\n"
				// parses as 1.
				extras.putInt("login_result", Integer.parseInt(result.trim()));
			} catch (NumberFormatException e) {
				return; // an answer that is no number (an error page) is passed over, as no answer is
			}
			manager.listener.onMessage(extras);
		}
	}
}
