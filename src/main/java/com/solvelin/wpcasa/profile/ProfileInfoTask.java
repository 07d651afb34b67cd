/*
 * Downloads the user's profile in the background. doInBackground fetches the first parameter's URL
 * as a string. On the UI thread, applyProfile extracts the JSON object and copies email, the
 * secret-like flag, country and avatar URL into the activity's fields. It then updates the
 * activity's text views, checkbox and avatar image.
 */
package com.solvelin.wpcasa.profile;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

class ProfileInfoTask extends AsyncTask {

	final ProfileActivity activity;
	
	ProfileInfoTask(ProfileActivity a) {
		activity = a;
	}

	protected String fetchProfile(String... params) {
		return NetworkUtils.downloadString(params[0]);
	}

	protected void applyProfile(String result) {
		super.onPostExecute(result);
		
		JSONObject json;
		
		// A null download result leaves the activity and its views untouched.
		if(result!=null){			
			try{				
				// Keeps the last brace-delimited span without an inner closing brace, so
				// data{"email":"a"} becomes {"email":"a"}.
				result = result.replaceAll(".*(\\{{1}[^\\}]*\\}{1}).*", "$1");
				json = new JSONObject(result);
				
				activity.email = WallpaperUtils.getJsonString(json, "email");
				// Only the value 1 counts as true; any other number leaves the flag false.
				activity.secretLike = WallpaperUtils.getJsonInt(json, "secret_like") == 1;
				activity.country = WallpaperUtils.getJsonString(json, "country");
				activity.avatarUrl = WallpaperUtils.getJsonString(json, "avatar");
				
				activity.emailText.setText(activity.email);
				activity.countryText.setText(activity.country);
				
				activity.secretLikeCheckBox.setChecked(activity.secretLike);
				// Attaching the listener after setChecked keeps the initial state from reaching
				// the activity's change handler, as long as no listener was attached before.
				activity.secretLikeCheckBox.setOnCheckedChangeListener(activity);
				
				activity.avatarLoader.loadImage(activity.avatarUrl, activity.avatarView);
				
			}catch(JSONException ex){
				ex.printStackTrace();
			}
		}
		
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchProfile(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		applyProfile((String)result);
	}

}
