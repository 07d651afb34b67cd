/*
 * Process-wide singleton that starts every login-related network call and holds the state the
 * tasks share. Each entry point builds an AsyncTask (password login, OAuth login, server check,
 * login check or logout) that does its request on a background thread and reports to the single
 * listener on the main thread. The tasks read and write the cookie, password, headers, listener
 * and context fields directly, so these fields are shared package state, not per-request values. A
 * server check or OAuth login that gets "1" chains into login, so one call can issue two requests.
 */
package com.solvelin.lib.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.lib.util.RequestHeader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class LoginManager {
	private static LoginManager instance;
	
	/**
	 * Set-Cookie value from the latest mode-1 request; PasswordLoginTask parses it and LogoutTask
	 * sets it back to null.
	 */
	String cookie = null;
	/**
	 * Password from the latest login call, read back by PasswordLoginTask for its success bundle.
	 */
	String password;
	LoginListener listener;
	private CookieManager cookieManager;
	
	/**
	 * Extra headers sent on mode-1 requests and also looked up by name in the login cookie;
	 * setHeaders fills it at most once.
	 */
	ArrayList<RequestHeader> headers = new ArrayList<RequestHeader>();
	
	Context context;
	
	private LoginManager(Context c) {
		context = c;
		// Installs a new CookieManager as the process default, so HttpURLConnection keeps and
		// resends cookies across these requests.
		if (cookieManager == null) {
		    cookieManager = new CookieManager();
		    CookieHandler.setDefault(cookieManager);
		}

		// The application object must be an AppConfig, or this cast throws ClassCastException.
		setHeaders(((AppConfig)c.getApplicationContext()).requestHeaders);
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static LoginManager getInstance(Context c) {
		if (instance == null) {
			instance = new LoginManager(c);
		}
		return instance;
	}
	
	/**
	 * Sends a GET to path and returns the body decoded with the platform charset, or null on any
	 * IOException. Only mode 1 adds the Unum header and the configured headers and records
	 * Set-Cookie; other modes send a bare request.
	 */
	@SuppressLint("NewApi")
	final String httpRequest(int mode, String path, String arg) {
		// mode
		//     LOGIN = 1, LOGIN CHECK = 2, LOGOUT = 3

		byte[] contents = null;

		String resultStr = null;

		NetworkUtils.configureHttpKeepAlive();
		
        HttpURLConnection urlConnection = null;
        BufferedInputStream reader = null;
        try {
        	
        	URL url = new URL(path);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Request properties must be set here, before getHeaderField below opens the
            // connection.
            if(mode == 1) {
	            if(arg != null) {
	            	 urlConnection.setRequestProperty("Unum", arg);
	            }
	            if(headers.size() > 0) {
	            	for(int i=0; i<headers.size(); i++) {
	            		RequestHeader header = headers.get(i);
	            		if(header.getValue() != null) {
	            			urlConnection.setRequestProperty(header.getName(), header.getValue());
	            		}
	            	}
	            }
            }
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // getHeaderField connects and returns one Set-Cookie value, or null when the response
            // has none.
            if(mode == 1) cookie = urlConnection.getHeaderField("Set-Cookie");

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            reader = new BufferedInputStream(inputStream);

            contents = NetworkUtils.readBytes(-1, reader);
        } catch(MalformedURLException e) {
        	e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // contents stays null after any exception, so a failed request returns null rather than an
        // empty string.
        if(contents != null) resultStr = new String(contents);
        return resultStr;
	}
	
	/**
	 * Returns the lowercase hex MD5 of s in the platform charset, or null if MD5 is unavailable;
	 * %032x pads with leading zeros, so a digest whose first byte is 0 still gives 32 digits.
	 */
	public String md5(String s) {
	    String md5 = null;
	 
	    //Create MessageDigest object for MD5
	    MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			//Converts message digest value in base 16 (hex), all 32 digits with leading zeros
			return String.format("%032x", new BigInteger(1, digest.digest(s.getBytes())));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	 
	    return md5;
	}
	
	public void notifyLoginStarted() {
		if(listener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("message", 7);
			listener.onMessage(bundle);
		}
	}
	
	/**
	 * serverUrl is a format pattern whose %s gets accountName, so a pattern ending in "?u=%s" with
	 * "ann" ends in "?u=ann". The password travels as the Unum header, and mode reaches the task
	 * only as its loginType.
	 */
	@SuppressLint("NewApi")
	public void login(int mode, String serverUrl, String accountName, String password) {
		this.password = password;
		String[] params = new String[2];
		params[0] = String.format(serverUrl, accountName);
		params[1] = password;
		
		PasswordLoginTask passwordLoginTask = new PasswordLoginTask(this, mode, accountName);
		
		// From API 11 plain execute runs tasks one at a time, so the thread pool lets this run
		// beside other tasks.
		if(Build.VERSION.SDK_INT < 11)
			passwordLoginTask.execute(params);
		else
			passwordLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
	
	/**
	 * params must hold ServerLoginUrl, used for the follow-up login, plus the url, token,
	 * Sourcedevice and Rootcatid keys the task reads.
	 */
	@SuppressLint("NewApi")	
	public void loginOAuth(Bundle params) {
		
		OAuthLoginTask oAuthLoginTask = new OAuthLoginTask(this, params.getString("ServerLoginUrl"));
		if(Build.VERSION.SDK_INT < 11)
			oAuthLoginTask.execute(params);
		else
			oAuthLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
	
	public void setListener(LoginListener listener) {
		this.listener = listener;
	}
	
	@SuppressLint("NewApi")
	public void checkServer(String serverUrl, String loginUrl) {
		String[] params = new String[1];
		params[0] = serverUrl;
		
		ServerCheckTask serverCheckTask = new ServerCheckTask(this, loginUrl);
		if(Build.VERSION.SDK_INT < 11)
			serverCheckTask.execute(params);
		else
			serverCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Copies only while the list is empty, so the first non-null array, normally the
	 * constructor's, wins and later calls do nothing.
	 */
	public void setHeaders(RequestHeader[] headers) {
		if(this.headers.size() == 0 && headers != null) {
			for(int i=0; i<headers.length; i++) {
				this.headers.add(headers[i]);
			}
		}
	}
	
	/**
	 * Uses plain execute, so from API 11 it queues on the serial executor, unlike the other entry
	 * points.
	 */
	public void logout(String path) {
		LogoutTask logoutTask = new LogoutTask(this);
		logoutTask.execute(path);
	}

	@SuppressLint("NewApi")
	public void checkLogin(String path) {
		LoginCheckTask loginCheckTask = new LoginCheckTask(this);
		if(Build.VERSION.SDK_INT < 11) 
			loginCheckTask.execute(path);
		else
			loginCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}
	
}
