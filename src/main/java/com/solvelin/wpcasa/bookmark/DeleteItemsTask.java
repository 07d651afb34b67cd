/*
 * Sends a delete request off the main thread and refreshes the owning grid according to the JSON
 * result code in the reply. doInBackground takes two string parameters (URL, then request body)
 * and posts them; onPostExecute passes the reply to handleResponse. On success the task resets the
 * fragment's paging state and asks its page loader for page 1. The grid stays hidden behind the
 * progress bar until the fragment's onProgress or onResult callback shows the new data.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.util.WallpaperUtils;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteItemsTask extends AsyncTask {
	final ThumbGridFragment fragment;

	DeleteItemsTask(ThumbGridFragment grid) {
		super();
		fragment = grid;		
	}
	
	protected String requestDelete(String... params) {
		return NetworkUtils.postString(params[0], params[1]);
	}
	
	protected void handleResponse(String response) {
		super.onPostExecute(response);
		// Starts at 0 so a reply that fails to parse is treated as a failure.
		int result = 0;
		try {
			// Drops any text before the first '{' so a prefixed reply still parses; the greedy
			// group keeps everything after it.
			String json = response.replaceAll("[^\\{]*(.*)[^\\}]*", "$1");
			JSONObject jsonObj = new JSONObject(json);
			result = WallpaperUtils.getJsonInt(jsonObj, "result_code");
		} catch (JSONException e) {
			e.printStackTrace();
			result = 0;
		}					
		// Code 1 reloads from page 1; codes 0 (including a parse failure) and 2 show the failure
		// toast, and any other code shows nothing.
		if (result == 1) {
			Toast.makeText(fragment.getActivity(), R.string.text_toast_del_success, Toast.LENGTH_SHORT).show();
			fragment.resetGrid();
			// resetGrid does not clear pageLoaded, so it is emptied here before page 1 is
			// requested again.
			fragment.pageLoaded.clear();
			fragment.page = 1;
			if (fragment.pageLoader != null) {
				fragment.pageLoader.onPageNeeded(fragment.page);
			}							
			fragment.gridView.setVisibility(View.INVISIBLE);
			fragment.progressBar.setVisibility(View.VISIBLE);
		} else if (result == 2 || result == 0) {
			Toast.makeText(fragment.getActivity(), R.string.text_toast_del_failed, Toast.LENGTH_SHORT).show();
		}		
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return requestDelete((String) params[0], (String) params[1]);
	}
	
	@Override
	protected void onPostExecute(Object result) {		
		handleResponse((String) result);
	}
}
