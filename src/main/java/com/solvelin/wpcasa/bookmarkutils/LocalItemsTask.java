/*
 * Runs owner.getSavedEntries off the UI thread with the account id as the only parameter. In
 * onPostExecute it forwards the list to owner.pageListener, if one is set.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Lists the account's saved bookmarks from the local database and delivers them under list id 1.
 */
public class LocalItemsTask extends AsyncTask
{
	final WallpaperDataManager owner;
	private int listType;

	public LocalItemsTask(WallpaperDataManager owner, int listType)
	{
		super();
		this.owner = owner;
		this.listType = listType;
	}

	protected ArrayList<ThumbItem> loadLocal(String...params)
	{
		String accountId = params[0];
		ArrayList<ThumbItem> result = new ArrayList<ThumbItem>();

		// The empty list made above is replaced by the owner's result, so whatever getSavedEntries
		// returns is delivered as it is.
		result = owner.getSavedEntries(accountId);

		return result;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// Only the first parameter is used, as the account id.
		return loadLocal((String) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliverLocal((ArrayList<ThumbItem>) result);
	}
	
	protected void deliverLocal(ArrayList<ThumbItem> result)
	{
		if (owner.pageListener != null)
		{
			owner.pageListener.onResult(1, listType, result);
		}
	}
}
