/*
 * Runs a two-step bookmark sync off the UI thread. It first pulls the account's entries from a get
 * URL. Only if that returns 1 and the task is not cancelled does it push changes since the given
 * sync time to a post URL. When the final result is 1, it stores a formatted last-sync time in
 * preferences and has the owner sync everything. In feedback mode 2 it also broadcasts a local
 * SyncFeedback intent, whatever the result.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.solvelin.lib.util.DateUtils;

public class SyncTask extends AsyncTask {

	final WallpaperDataManager owner;
	private String accountId;
	private int feedbackMode;

	public SyncTask(WallpaperDataManager owner, int feedbackMode) {
		super();
		this.owner = owner;
		this.feedbackMode = feedbackMode;

	}

	/**
	 * Parameters in order: sync time, account id, get URL, post URL.
	 */
	protected Integer syncInBackground(String... params) {
		String syncTime = params[0];
		accountId = params[1];
		String getUrl = params[2];
		String postUrl = params[3];
		int result = 0;
		result = owner.syncEntries(accountId, getUrl);
		if (result == 1 && !isCancelled())
		{
			result = owner.syncDelta(syncTime, accountId, postUrl);
		}

		return result;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return syncInBackground((String[]) params);
	}

	@Override
	protected void onCancelled() {

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		onSyncFinished((Integer) result);
	}

	protected void onSyncFinished(Integer result) {
		// Clears entry 0 of owner.tasks before the result is handled, on success and on failure.
		owner.tasks.delete(0);
		if (result == 1) {
			// save update time
			SharedPreferences prefs = owner.context.getSharedPreferences("solvelin_cfg",
					Context.MODE_PRIVATE);
			// TimeOffset (0 if absent) is formatted against GMT+8 and saved as LastSyncTime;
			// commit writes synchronously on the UI thread.
			long timeServer = prefs.getLong("TimeOffset", 0L);
			String fmtTime = DateUtils.formatTimeAgo(timeServer, "GMT+8");
			prefs.edit().putString("LastSyncTime", fmtTime).commit();

			// update local entries
			owner.syncAll();
		}
		
		// feedback mode 2 reports the end of the sync
		if(feedbackMode == 2)
		{
			// send out message to notify sync ends
			Intent intent=new Intent("com.solvelin.wpcasa.service.SyncFeedback");
			LocalBroadcastManager.getInstance(owner.context).sendBroadcast(intent);
		}

	}

}
