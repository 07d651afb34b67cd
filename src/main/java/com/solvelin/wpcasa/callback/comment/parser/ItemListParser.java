package com.solvelin.wpcasa.callback.comment.parser;

import android.content.Context;

import com.solvelin.wpcasa.bookmarkutils.Comment;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a page of a community or user list (wallpapers, with the comment fields where the list
 * has them) into Comment items, caching each wallpaper for the preview as CommentsLoadTask does.
 * "0" is an empty page, "-1" gives null.
 */
public class ItemListParser implements ResponseParser<ArrayList<Comment>> {

	@Override
	public ArrayList<Comment> parse(Context context, String rootCatId, String response) {
		// Drops everything before the first '['. "0" and "-1" have none and stay unchanged.
		String json = response.replaceAll("[^\\[]*(\\[.*)", "$1");
		if (json.equals("-1")) {
			return null;
		}
		ArrayList<Comment> items = new ArrayList<Comment>();
		if (json.equals("0")) {
			return items;
		}
		WallpaperDataManager manager = WallpaperDataManager.getOrCreateInstance(context, rootCatId);
		int previewSize = manager.getPreviewSize();
		try {
			JSONArray entries = new JSONArray(json);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				WallpaperMessage msg = manager.parseWallpaper(entry);
				// Cached by parent id so the preview can look the wallpaper up from the item.
				manager.getCache().put(msg.getParentId(), msg);
				// Wallpaper and comment fields come from the same JSON object, so lists without
				// comments still build a Comment.
				Comment item = new Comment(msg.getParentId(), msg.getEntryPath() + "thumb_mobi_3_"
						+ msg.getEntryHash() + ".jpg", manager.getThumbnailPath(previewSize, msg),
						manager.getJsonString(entry, "user_avatar"), manager.getJsonString(entry, "username"),
						manager.getJsonString(entry, "comment"), manager.getJsonString(entry, "comment_date_added"),
						manager.getJsonString(entry, "user_id"));
				// The comment id is not a constructor argument and is only set here.
				item.setCommentId(manager.getJsonString(entry, "comment_id"));
				items.add(item);
			}
		} catch (JSONException e) {
			// Parsing stops at the first bad entry, and what was parsed so far is returned.
			e.printStackTrace();
		}
		return items;
	}
}
