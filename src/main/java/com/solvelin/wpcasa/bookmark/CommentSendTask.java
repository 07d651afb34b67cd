/*
 * Posts one new comment and reacts to the server's reply. postComment takes the URL, item id and
 * comment text in that order and wraps the id and text as a one-element JSON array sent as the
 * form field "data". onSendResult then either shows a failure toast or reloads the host's
 * comments.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;
import android.widget.Toast;

import com.solvelin.wpcasa.R;
import com.solvelin.lib.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for sending new comments to server
 *
 */
class CommentSendTask extends AsyncTask<String, Void, String> {
	final CommentFragment host;
	
	CommentSendTask(CommentFragment host) {
		this.host = host;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return postComment(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onSendResult(result);
	}
	
	protected String postComment(String... params) {
		String url = params[0];
		String postData = "data=";
		
		JSONArray data = new JSONArray();
		JSONObject comment = new JSONObject();
		
		try {
			comment.put("ItemID", params[1]);
			comment.put("comment", params[2]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		data.put(comment);
		
		// The JSON is URL-encoded as the form value, so any character of the comment survives.
		try {
			postData += URLEncoder.encode(data.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return NetworkUtils.postString(url, postData);
	}
	
	protected void onSendResult(String result) {
		if (null != result) {
			// A reply of "0" means the post failed, and any other reply triggers a reload. A null
			// reply gives no feedback at all.
			if (result.equals("0")) {
				Toast.makeText(host.context, R.string.toast_sendcommentfailed, Toast.LENGTH_SHORT).show();
			} else {
				host.loadComments();
			}
		}
	}

}
