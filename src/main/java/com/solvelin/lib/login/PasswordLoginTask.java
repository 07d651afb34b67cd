/*
 * Runs a password login through the manager's mode-1 request and turns the reply into a listener
 * message: 2 when there was no reply, 1 with account details read from the login cookie when the
 * reply is exactly "1", and 3 with the account name and loginType otherwise.
 */
package com.solvelin.lib.login;

import android.os.AsyncTask;
import android.os.Bundle;

import com.solvelin.lib.util.RequestHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PasswordLoginTask extends AsyncTask<String, Integer, String> {
	final LoginManager manager;
	private String accountName;
	private int loginType;

	private String userId;
	private String password;
        
	public PasswordLoginTask(LoginManager loginManager, int loginType, String name) {
		manager = loginManager;
		this.accountName = name;
		this.loginType = loginType;
    }

	@Override
	protected String doInBackground(String... params) {
		return runPasswordLogin(params);
	}

	protected String runPasswordLogin(String... params) {
		String loginUrl = params[0];
		String passWord = params[1];
		return manager.httpRequest(1, loginUrl, passWord);
	}

	@Override
	protected void onPostExecute(String result) {
		onPasswordLoginResult(result);
	}

	protected void onPasswordLoginResult(String result) {
		// mode
		//     LOGIN = 1, LOGIN CHECK = 2, LOGOUT = 3
		if (manager.listener != null) {
			Bundle extras = new Bundle();
			if(result == null) {
				extras.putInt("message", 2);
				extras.putString("account_name", accountName);
			} else if(result.equals("1")) {
				extras.putInt("message", 1);

				if(manager.cookie != null) {
					try {
						String s = URLDecoder.decode(manager.cookie, "utf-8");
						// Each pattern replaces the whole string with the quoted value after the
						// key, so ..."username":"ann"... gives ann; if the key is absent the
						// string comes back unchanged.
						accountName = s.replaceAll(".*\"username\".[^\"]*\"(.[^\"]*)\".*", "$1");
						userId = s.replaceAll(".*\"userid\".[^\"]*\"(.[^\"]*)\".*", "$1");
						String serverTime = s.replaceAll(".*\"servertime\".[^\"]*\"(.[^\"]*)\".*", "$1");
						extras.putString("account_name", accountName);
						extras.putString("account_id", userId);
						extras.putString("servertime", serverTime);
						for(int i=0; i<manager.headers.size(); i++) {
							RequestHeader header = manager.headers.get(i);
							// Each configured header name is looked up the same way, adding one
							// string per header to the bundle.
							String hvalue = s.replaceAll(".*\"" + header.getName() + "\".[^\"]*\"(.[^\"]*)\".*", "$1");
							extras.putString(header.getName(), hvalue);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Read from the manager, so it is the password of the most recent login call.
				password = manager.password;
				extras.putString("password", password);
			} else {
				extras.putInt("message", 3);
				extras.putString("account_name", accountName);
				extras.putInt("login_type", loginType);
			}
			manager.listener.onMessage(extras);
		}
	}	
}
