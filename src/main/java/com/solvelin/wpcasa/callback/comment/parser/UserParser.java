/*
 * Cuts away everything before the first brace, reads seven string fields from the object and
 * builds a Profile from them; a response with no parseable object gives null, which the listener
 * sees just as it sees a failed download.
 */
package com.solvelin.wpcasa.callback.comment.parser;

import android.content.Context;

import com.solvelin.wpcasa.commentmodel.Profile;
import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the community profile feed (one JSON object) into a Profile; anything else gives null.
 */
public class UserParser implements ResponseParser<Profile> {

	@Override
	public Profile parse(Context context, String rootCatId, String response) {
		try {
			// Keeps the text from the first '{' on, so "ok{...}" becomes "{...}"; with no brace
			// the text is left unchanged, JSONObject throws and the catch below answers.
			JSONObject json = new JSONObject(response.replaceAll("[^\\{]*(\\{.*)", "$1"));
			return new Profile(WallpaperUtils.getJsonString(json, "username"),
					WallpaperUtils.getJsonString(json, "country"),
					WallpaperUtils.getJsonString(json, "avatar"),
					WallpaperUtils.getJsonString(json, "like_count"),
					WallpaperUtils.getJsonString(json, "upload_count"),
					WallpaperUtils.getJsonString(json, "comment_count"),
					WallpaperUtils.getJsonString(json, "crop_count"));
		} catch (JSONException e) {
			e.printStackTrace();
			// Null is the only failure signal this parser gives its caller.
			return null;
		}
	}
}
