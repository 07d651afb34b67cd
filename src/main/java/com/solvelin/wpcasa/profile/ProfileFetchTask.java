/*
 * Posts a request in the background and reports the JSON reply to the profile activity.
 * doInBackground passes the first two parameters to NetworkUtils.postString, and on the UI thread
 * handleResponse extracts result_code and item and passes both to onProfileUpdated.
 */
package com.solvelin.wpcasa.profile;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

class ProfileFetchTask extends AsyncTask {

	final ProfileActivity activity;
	
	ProfileFetchTask(ProfileActivity a) {
		activity = a;
	}

	protected String fetchResponse(String... params) {
		return NetworkUtils.postString(params[0], params[1]);
	}
	
	protected void handleResponse(String result) {
		super.onPostExecute(result);
		
		String message = "";
		JSONObject json;
		int result_code = 0;
		try {
			// This drops everything before the first opening brace, so ok{"item":"x"} becomes
			// {"item":"x"}.
			result=result.replaceAll("[^\\{]*(.*)[^\\}]*", "$1");
			json = new JSONObject(result);
			result_code = WallpaperUtils.getJsonInt(json, "result_code");
			message = WallpaperUtils.getJsonString(json, "item");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		// The activity is called even on a JSON error, with code 0 and an empty message unless
		// parsing got further before failing.
		activity.onProfileUpdated(result_code, message);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The Object parameters are copied into a String[]; a non-String element would make
		// Arrays.copyOf throw ArrayStoreException.
		return fetchResponse(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResponse((String)result);
	}

}
