/*
 * Checks a server with a plain GET and, like OAuthLoginTask, saves an account name and password
 * taken from its cookies before reading the body. The result handling matches too: "1" starts a
 * password login with the saved values at the login address given to the constructor, a body
 * starting "http:" goes to the listener as message 8, and anything else, including no body at all,
 * sends message 3.
 */
package com.solvelin.lib.login;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solvelin.lib.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

class ServerCheckTask extends AsyncTask<String, Integer, String> {
	final LoginManager manager;
	private String loginUrl;
        
	public ServerCheckTask(LoginManager manager, String loginUrl) {
		this.manager = manager;
		this.loginUrl = loginUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchServer(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onServerResult(result);
	}

	protected String fetchServer(String... params) {
		String urlString = params[0];
        
		byte[] contents = null;

        HttpURLConnection urlConnection = null;
        try {
        	URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Forces the request to finish so that the header fields read below are present.
            urlConnection.getResponseCode();
            
            /* Read account name and password from the cookies and save them
             * =====================================
             */
            try {
            	// Null when no Set-Cookie header came back; the inner catch then leaves the saved
            	// values untouched and the body is still read.
            	List<String> rawCookies = urlConnection.getHeaderFields().get("Set-Cookie");
            	SharedPreferences pref = manager.context.getSharedPreferences("solvelin_cfg", 0);
            	
            	String acc_name = "";
            	String password = "";
            	for (String cookie : rawCookies) {
            		if(cookie.startsWith("uname")) {
            			// split("=")[1] keeps only the text up to any second '=', so a value
            			// containing '=' is cut there.
            			acc_name = cookie.split("=")[1].trim();
            		}
            		if(cookie.startsWith("unum")) {
            			String[] cookies = cookie.split("=");
            			String unum = cookies[1].trim();
            			// Keeps the characters between the first 4 and the last 6; a value shorter
            			// than 10 characters throws before either value is saved.
            			password = unum.substring(4, unum.length() - 6);
            		}
            	}
            	pref.edit().putString("account_name", acc_name).commit();
            	pref.edit().putString("password", password).commit();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            InputStream inputStream = urlConnection.getInputStream();
            BufferedInputStream reader = new BufferedInputStream(inputStream);
            
            // Read the input stream into a String
            contents = NetworkUtils.readBytes(-1, reader);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally{
            urlConnection.disconnect();
        }
        
        String resultStr = null;
        // Any failure leaves contents null, which onServerResult treats as a failed login.
        if(contents != null) resultStr = new String(contents);
        return resultStr;
	}

	protected void onServerResult(String result) {
		if (result != null && !result.isEmpty()) {
			if (result.equals("1")) {
				SharedPreferences p = manager.context.getSharedPreferences("solvelin_cfg", 0);
				String name = p.getString("account_name", "");
				String password = p.getString("password", "");
				// The login goes to loginUrl, not to the address that was checked.
				manager.login(2, loginUrl, name, password);
			} else if (result.startsWith("http:")) {
				if (manager.listener != null) {
					Bundle extras = new Bundle();
					extras.putInt("message", 8);
					extras.putString("arg_web_reg_url", result);
					manager.listener.onMessage(extras);
				}
			} else {
				// failed to login
				if (manager.listener != null) {
					Bundle extras = new Bundle();
					extras.putInt("message", 3);
					manager.listener.onMessage(extras);
				}
			}
		}
		else {
			// failed to login
			if (manager.listener != null) {
				Bundle extras = new Bundle();
				extras.putInt("message", 3);
				manager.listener.onMessage(extras);
			}
		}
	}
}
