/*
 * Downloads a JSON page of wallpaper entries in the background and caches each parsed message on
 * the owner by parent id. For each entry it builds a ThumbItem. The thumb path is the entry path
 * plus "thumb_mobi_3_<hash>.jpg", and the full path is the owner's preview-size thumbnail path.
 * The list goes to the owner's page listener, labelled with the constructor's listId and listType.
 * A fully parsed page marks listId as loaded in pageStates.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbsLoadTask extends AsyncTask
{
	final WallpaperDataManager owner;
	private int listType;
	private int listId;

	public ThumbsLoadTask(WallpaperDataManager owner, int listType, int listId)
	{
		super();
		this.owner = owner;
		this.listType = listType;
		this.listId = listId;
	}

	protected ArrayList<ThumbItem> loadThumbs(String...params)
	{
		String json = null;
		String resultStr = null;
		String path = params[0];
		ArrayList<ThumbItem> members = new ArrayList<ThumbItem>();
		resultStr = NetworkUtils.downloadString(path);

		// A failed download becomes "0" and so yields an empty list.
		if (resultStr == null)
		{
			resultStr = "0";
		}

		// Strips any text before the first '['; bodies without one, such as "0" or "-1", pass
		// through unchanged.
		json = resultStr.replaceAll("[^\\[]*(\\[.*)", "$1");

		if (json == null)
		{
			return members;
		}

		// Only a "-1" body produces null, which the listener receives as it is.
		if (json.equals("-1"))
		{
			return null;
		}

		if (json.equals("0"))
			return members;
		try
		{
			JSONArray entries = new JSONArray(json);
			int length = entries.length();
			for (int i = 0; i < length; ++i)
			{
				JSONObject entry = entries.getJSONObject(i);
				com.solvelin.wpcasa.lib.WallpaperMessage msg = owner.parseWallpaper(entry);
				owner.cache.put(msg.getParentId(), msg);

				String cacheFile = "thumb_mobi_3_"
						+ msg.getEntryHash() + ".jpg";
				String cacheThumb = owner.getThumbnailPath(owner.previewSize, msg);
				ThumbItem item = new ThumbItem(msg.getParentId(),
						msg.getEntryPath() + cacheFile, cacheThumb);

				members.add(item);
			}

			// Skipped when a JSONException interrupts the loop, though the items built so far are
			// still returned.
			owner.pageStates.put(listId, 1);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return members;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadThumbs((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverThumbs((ArrayList<ThumbItem>)result);
	}
	
	protected void deliverThumbs(ArrayList<ThumbItem> members)
	{
		if (owner.pageListener != null)
		{
			owner.pageListener.onResult(listId, listType, members);
		}
	}
}
