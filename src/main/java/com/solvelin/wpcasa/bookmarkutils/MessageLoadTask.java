/*
 * Fills the owner's message cache in the background, then calls the owner's refresh callback on
 * the UI thread. The first parameter picks the mode. Types 2 to 10 download a page of JSON entries
 * from the URL in the third parameter, cache each one by parent id, and mark the page number from
 * the second parameter as loaded. Type 1 reads one wallpaper by parent id through the owner and
 * caches it.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoadTask extends AsyncTask
{
	final WallpaperDataManager owner;

	public MessageLoadTask(WallpaperDataManager owner)
	{
		super();
		this.owner = owner;
	}

	protected Void runLoad(String...params) {
		WallpaperMessage msg;
		int type = Integer.parseInt(params[0]);

		// Type values outside 1 to 10 match no case and do no work, but the refresh still runs.
		switch (type)
		{
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		{
			int page = Integer.parseInt(params[1]);

			String json = null;
			String path = params[2];

			String resultStr = NetworkUtils.downloadString(path);
			if (resultStr != null)
			{
				json = resultStr.replaceAll("[^\\[]*(\\[.*)", "$1");
			}
			// A failed download or a "0" body leaves the cache and page state untouched.
			if (json != null && !json.equals("0"))
			{
				try
				{
					JSONArray entries = new JSONArray(json);
					int length = entries.length();
					for (int i = 0; i < length; ++i)
					{
						JSONObject entry = entries.getJSONObject(i);
						msg = owner.parseWallpaper(entry);
						synchronized (owner.cache)
						{
							if (owner.cache != null)
							{
								owner.cache.put(msg.getParentId(), msg);
							}
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				// The page is marked loaded even when parsing stopped on a JSONException.
				if (owner.pageStates != null)
				{
					owner.pageStates.put(page, 1);
				}

			}
		}
			break;
		case 1:
			// params[1] = parentId
			String parentId = params[1];

			msg = owner.getWallpaper(parentId);
			if (owner.cache != null)
			{
				owner.cache.put(parentId, msg);
			}

			break;
			
		}

		return null;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return runLoad((String[])params);
	}
	
	protected void onLoadFinished(Void result)
	{
		super.onPostExecute(result);
		if (owner.callback != null)
		{
			owner.callback.onRefresh();
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onLoadFinished((Void) result);
	}
	
}
