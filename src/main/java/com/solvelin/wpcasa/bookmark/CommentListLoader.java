/*
 * Fetches comments in the background and shows them in the host fragment. doInBackground hands the
 * URL to parseComments, which builds Comment objects from the JSON array. onPostExecute then
 * passes that list to showComments on the UI thread.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.bookmarkutils.Comment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for pulling comments from server
 *
 */
class CommentListLoader extends AsyncTask<String, Void, ArrayList<Comment>> {
	final CommentFragment host;
	
	CommentListLoader(CommentFragment host) {
		this.host = host;
	}
	
	@Override
	protected ArrayList<Comment> doInBackground(String... params) {
		return parseComments(params);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Comment> comments) {
		showComments(comments);
	}
	
	protected ArrayList<Comment> parseComments(String... params) {
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		String commentString = NetworkUtils.downloadString(params[0]);
		
		try {
			if (null != commentString) {
				
				// Drops any text before the first '[' so parsing starts at the array, e.g.
				// "x=[{...}]" becomes "[{...}]".
				commentString = commentString.replaceAll("^.*?\\[", "\\[");
					
				final JSONArray commentArray = new JSONArray(commentString);
					
				for (int index = 0; index < commentArray.length(); index++) {
					final JSONObject comment = (JSONObject) commentArray.get(index);
					
					// A missing key throws JSONException, which discards the whole list and makes
					// the method return null.
					commentList.add(
							new Comment(
									comment.getString("ItemID"),
									"",
									"",
									comment.getString("user_avatar"),
									comment.getString("username"),
									comment.getString("comment"),
									host.formatRelativeTime(comment.getString("date_added")),
									comment.getString("user_id")
									)
							);
				}
					
				return commentList;
			} else {
				commentList = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			commentList = null;
		}
		
		return commentList;
	}
	
	protected void showComments(ArrayList<Comment> result) {
		host.loadingProgressBar.setVisibility(View.INVISIBLE);
		
		// Null, from a failed download or bad JSON, and an empty list both leave the list hidden
		// and show the info text.
		if (null != result) {
			if (result.size() > 0) {
				host.infoTextView.setVisibility(View.INVISIBLE);
				// The new list is stored on the host before the adapter is told its data changed.
				host.comments = result;
				host.adapter.notifyDataSetInvalidated();
				host.commentListView.setVisibility(View.VISIBLE);
				host.commentListView.invalidate();
			} else {
				host.infoTextView.setVisibility(View.VISIBLE);
			}
		} else {
			host.infoTextView.setVisibility(View.VISIBLE);
		}
	}

}
