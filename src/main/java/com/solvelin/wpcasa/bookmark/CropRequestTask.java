/*
 * Posts a crop request on a background thread. execute takes the request URL first and the
 * form-encoded body second. The server's reply becomes the task result but is not acted on when
 * the task completes.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;

class CropRequestTask extends AsyncTask<String, String, String> {
	final CropWallpaperDialogFragment fragment;

	CropRequestTask(CropWallpaperDialogFragment fragment) {
		this.fragment = fragment;
	}

	/* 크롭 요청을 서버로 전송하고, 요청 결과를 받아온다. */
	protected String post(String... params) {
		String requestUrl = params[0];
		String submitValue = params[1];
		return NetworkUtils.postString(requestUrl, submitValue);
	}

	/**
	 * Only defers to the base onPostExecute; the stored fragment is never consulted.
	 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected String doInBackground(String... params) {
		return post(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
}
