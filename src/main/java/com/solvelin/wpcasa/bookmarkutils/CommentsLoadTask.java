/*
 * Downloads a JSON list of comments in the background. Each entry becomes a WallpaperMessage,
 * cached on the owner by parent id, and a Comment built from that message's image paths plus the
 * entry's user fields. The finished list goes to the owner's page listener on the UI thread,
 * labelled with the listId and listType given at construction. After a full parse, listId is
 * marked as loaded in the owner's pageStates.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.os.AsyncTask;
import android.util.Log;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsLoadTask extends AsyncTask
{
	final WallpaperDataManager owner;
	private int listType;
	private int listId;

	public CommentsLoadTask(WallpaperDataManager owner, int listType, int listId)
	{
		super();
		this.owner = owner;
		this.listType = listType;
		this.listId = listId;
	}

	protected ArrayList<Comment> loadComments(String...params)
	{
		String path = params[0];
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		String json = null;
		// A failed download is treated as "0", which below yields an empty list rather than null.
		String resultStr = NetworkUtils.downloadString(path);
		if (resultStr == null)
			resultStr = "0";

		// The regex drops everything before the first '[' so that a prefixed body still parses,
		// e.g. "ok[{...}]" becomes "[{...}]". A body with no '[' is left unchanged, which is how
		// the "-1" and "0" markers reach the checks below.
		json = resultStr.replaceAll("[^\\[]*(\\[.*)", "$1");
		if (json == null)
		{
			return comments;
		}

		// Only a "-1" body returns null, so the listener can tell it apart from an empty result.
		if (json.equals("-1"))
		{
			return null;
		}

		if (json.equals("0"))
			return comments;
		try
		{
			JSONArray entries = new JSONArray(json);
			Log.i("exception",
					"jsonLength:" + entries.length());
			int length = entries.length();
			for (int i = 0; i < length; ++i)
			{
				JSONObject entry = entries.getJSONObject(i);
				com.solvelin.wpcasa.lib.WallpaperMessage msg = owner.parseWallpaper(entry);
				owner.cache.put(msg.getParentId(), msg);

				String cacheFile = "thumb_mobi_3_"
						+ msg.getEntryHash() + ".jpg";
				String cacheThumb = owner.getThumbnailPath(owner.previewSize, msg);
				
				// Thumb path is entry path plus "thumb_mobi_3_<hash>.jpg"; the full path is the
				// preview-size thumbnail.
				Comment comment = new Comment(msg.getParentId(), msg.getEntryPath()
						+ cacheFile, cacheThumb, owner.getJsonString(entry, "user_avatar"), owner
						.getJsonString(entry, "username"), owner.getJsonString(
						entry, "comment"), owner
						.getJsonString(entry, "comment_date_added"), owner
						.getJsonString(entry, "user_id"));
				
				// list type 3 also carries the comment id
				if(listType == 3)
				{
					comment.setCommentId(owner.getJsonString(entry, "comment_id"));
				}
				comments.add(comment);
			}

			// Reached only when every entry parsed; a JSONException skips this mark but still
			// returns the comments built so far.
			owner.pageStates.put(listId, 1);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return comments;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadComments((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverComments((ArrayList<Comment>) result);
	}
	
	protected void deliverComments(ArrayList<Comment> comments)
	{
		if (owner.pageListener != null)
		{
			owner.pageListener.onResult(listId, listType, comments);
		}
	}
}
