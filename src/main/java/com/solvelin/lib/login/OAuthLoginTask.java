/*
 * Performs an OAuth login: posts a token and two device fields to a server, saves an account name
 * and password taken from its cookies, and reads the reply body. On the main thread a reply of "1"
 * starts a password login with the saved values, a reply starting "http:" goes to the listener as
 * message 8 with that address, and anything else sends message 3. The saved preferences link the
 * two steps, so the follow-up login uses whatever the cookie parse last stored.
 */
package com.solvelin.lib.login;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.solvelin.lib.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

class OAuthLoginTask extends AsyncTask<Bundle, Integer, String> {
	final LoginManager manager;
	private String loginUrl;
        
	public OAuthLoginTask(LoginManager manager, String loginUrl) {
		this.manager = manager;
		this.loginUrl = loginUrl;
	}

	@Override
	protected String doInBackground(Bundle... params) {
		return fetchOAuth(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onOAuthResult(result);
	}

	protected String fetchOAuth(Bundle... params) {
		Bundle args = params[0];

		String resultStr = null;
		byte[] contents = null;

		HttpURLConnection conn = null;
        
        try {
            URL serverUrl = new URL(args.getString("url"));

            conn = (HttpURLConnection)serverUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // URLEncoder.encode throws on a missing key, and the outer catch turns that into a
            // null result and message 3.
            String postData = "token=" + URLEncoder.encode(args.getString("token"), "UTF-8")
            		+ "&Sourcedevice=" + URLEncoder.encode(args.getString("Sourcedevice"), "UTF-8")
            		+ "&Rootcatid=" + URLEncoder.encode(args.getString("Rootcatid"), "UTF-8");
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes(postData);
            outputStream.flush();
            outputStream.close();

            // getResponseCode waits for the response, so the headers are complete before the
            // cookies are read.
            Log.i("dump", "Response Code:" + conn.getResponseCode());

            /* Read account name and password from the cookies and save them
             * =====================================
             */
            try {
            	// With no Set-Cookie header this list is null, the loop throws, the inner catch
            	// skips the saving, and the stored values stay as they were.
            	List<String> rawCookies = conn.getHeaderFields().get("Set-Cookie");
            	SharedPreferences pref = manager.context.getSharedPreferences("solvelin_cfg", 0);
            	
            	String acc_name = "";
            	String password = "";
            	for (String cookie : rawCookies) {
            		if(cookie.startsWith("uname")) {
            			acc_name = cookie.split("=")[1].trim();
            		}
            		if(cookie.startsWith("unum")) {
            			String[] cookies = cookie.split("=");
            			String unum = cookies[1].trim();
            			// Drops the first 4 and last 6 characters: a 12-character value keeps only
            			// indexes 4 and 5, and one shorter than 10 throws, so neither value is
            			// saved.
            			password = unum.substring(4, unum.length() - 6);
            		}
            	}
            	// Both values are saved even when empty, so a response without a uname cookie
            	// overwrites the stored name with "".
            	pref.edit().putString("account_name", acc_name).commit();
            	pref.edit().putString("password", password).commit();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            InputStream inputStream = conn.getInputStream();
            BufferedInputStream reader = new BufferedInputStream(inputStream);
            
            // Read the input stream into a String
            contents = NetworkUtils.readBytes(-1, reader);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally{
            conn.disconnect();
        }

        if(contents != null) resultStr = new String(contents);
        return resultStr;
	}

	protected void onOAuthResult(String result) {
		Log.i("dump", "OAuth login result" + result);
		
		if (result != null && !result.isEmpty()) {
			// Compared exactly, so a body of "1" followed by a newline falls to the failure
			// branch.
			if (result.equals("1")) {
				SharedPreferences p = manager.context.getSharedPreferences("solvelin_cfg", 0);
				String name = p.getString("account_name", "");
				String password = p.getString("password", "");
				// Mode 2 only becomes the login task's loginType; the request itself is a normal
				// mode-1 login to the ServerLoginUrl value.
				manager.login(2, loginUrl, name, password);
			} else if (result.startsWith("http:")) {
				if (manager.listener != null) {
					Bundle extras = new Bundle();
					extras.putInt("message", 8);
					extras.putString("arg_web_reg_url", result);
					manager.listener.onMessage(extras);
				}
			} else {
				//failed to login
				if (manager.listener != null) {
					Bundle extras = new Bundle();
					extras.putInt("message", 3);
					manager.listener.onMessage(extras);
				}
			}
		}
		else {
			//failed to login
			if (manager.listener != null) {
				Bundle extras = new Bundle();
				extras.putInt("message", 3);
				manager.listener.onMessage(extras);
			}
		}
	}
}
