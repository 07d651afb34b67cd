/*
 * Makes sure one wallpaper, identified by its parent id, is saved through the owner. A message
 * already in the owner's cache is saved directly. Otherwise the JSON list at the given URL is
 * downloaded and scanned for the entry with a matching parent id. Parameters are the parent id
 * followed by the URL.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFetchTask extends AsyncTask
{
	final WallpaperDataManager owner;

	public MessageFetchTask(WallpaperDataManager owner)
	{
		super();
		this.owner = owner;
	}
	
	protected Void loadMessage(String...params) {
		final String parentId = params[0];
		String path = params[1];
		WallpaperMessage message = (WallpaperMessage) owner.cache.get(parentId);
		if (message == null)
		{
			String str = null;
			String resultStr = NetworkUtils.downloadString(path);
			if (resultStr != null)
			{
				str = resultStr.replaceAll("[^\\[]*(\\[.*)", "$1");
			}

			// A failed download or a "0" body ends the task without saving anything.
			if (str == null || str.equals("0"))
				return null;
			try
			{
				JSONArray entries = new JSONArray(str);
				int length = entries.length();
				for (int i = 0; i < length; ++i)
				{
					JSONObject entry = entries.getJSONObject(i);
					WallpaperMessage msg = owner.parseWallpaper(entry);
					// Only the first matching entry is saved; if none matches, nothing is saved.
					if (msg.getParentId().equals(parentId))
					{
						owner.saveWallpaper(msg);
						break;
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		} else
		{
			owner.saveWallpaper(message);
		}

		return null;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadMessage((String[])params);
	}
}
