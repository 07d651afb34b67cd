package com.solvelin.wpcasa;

import android.os.AsyncTask;

/**
 * Clears the cached category lists, before the reload that follows it starts, so that reload
 * reads them afresh.
 */
class ReloadTask extends AsyncTask<Void, Void, Void> {
	final CatListActivity activity;

	ReloadTask(CatListActivity activity, int reason, String message) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before the background step, which itself does nothing.
		activity.clearCatCache();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
