/*
 * Broadcast receiver for the profile screen that reacts only to the InvalidateAvatar action. It
 * pulls a JSON object out of the update_avatar_result extra, stores the avatar URL on the
 * activity, reloads the avatar image and reports the result code.
 */
package com.solvelin.wpcasa.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AvatarUpdateReceiver extends BroadcastReceiver{
	
	final ProfileActivity activity;
	
	AvatarUpdateReceiver(ProfileActivity act){
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		JSONObject json;
		String result_value;
		int result_code = 0;
		
		if(action.equals("com.solvelin.wpcasa.profile.InvalidateAvatar")){
			
			result_value = intent.getStringExtra("update_avatar_result");			
			
			if(result_value != null){
				try{							
					// This keeps the last brace-delimited span that has no inner closing brace, so
					// x{"result_code":1}y becomes {"result_code":1}.
					result_value = 
						result_value.replaceAll(".*(\\{{1}[^\\}]*\\}{1}).*", "$1");
						
					json = new JSONObject(result_value);					
					result_code = WallpaperUtils.getJsonInt(json, "result_code");			
					activity.avatarUrl = WallpaperUtils.getJsonString(json, "item");
					
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
			
			// A missing extra or bad JSON leaves any earlier avatarUrl in place, and that URL is
			// still reloaded.
			if(activity.avatarUrl != null){
				activity.avatarLoader.loadImage(activity.avatarUrl, activity.avatarView);	
			}
			
			// result_code stays 0 when the extra is missing or the JSON does not parse.
			activity.onAvatarUpdated(result_code);
			
		}
		
	}
	
}
