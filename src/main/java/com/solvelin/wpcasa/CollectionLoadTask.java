/*
 * Downloads one page of collections for a CollectionFragment off the main thread and appends it to
 * the fragment's list. doInBackground fetches the address and parses a JSON array of objects into
 * Collection entries. onPostExecute then runs on the main thread and updates the fragment's list,
 * grid, page counter and load flags. A page of fewer than 50 items is taken as the last page.
 */
package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Collection;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CollectionLoadTask extends AsyncTask<String, Void, ArrayList<Collection>> {
	
	CollectionLoadTask(CollectionFragment collectionFragment) {
		fragment = collectionFragment;
	}
	
	private ArrayList<Collection> parseCollections(String jsonData) {
		ArrayList<Collection> collections= new ArrayList<Collection>();
		// Only the text returned by extractBracketText is parsed as the JSON array.
		String jsonText = WallpaperUtils.extractBracketText(jsonData);
		try {
			JSONArray jsonArr = new JSONArray(jsonText);
			int itemCount = jsonArr.length();
			String attrVal;
			for(int i=0;i < itemCount; i++) {
				Collection collection = new Collection();
				JSONObject jsonObject= jsonArr.getJSONObject(i);
				attrVal = WallpaperUtils.getJsonString(jsonObject, "id");
				collection.setId(attrVal);
				attrVal = WallpaperUtils.getJsonString(jsonObject, "user_id");
				collection.setUserId(attrVal);
				attrVal = WallpaperUtils.getJsonString(jsonObject, "title");
				collection.setTitle(attrVal);
				attrVal = WallpaperUtils.getJsonString(jsonObject, "published_at");
				collection.setPublishedAt(attrVal);
				attrVal = WallpaperUtils.getJsonString(jsonObject, "thumb_version");
				collection.setThumbVersion(attrVal);
				collections.add(collection);
			}
		}catch(JSONException e) {
			e.printStackTrace();
			collections = null;
		}
		return collections;
	}
	
	protected ArrayList<Collection> fetchCollections(String... params) {
		String url = params[0];
		String jsonData= NetworkUtils.downloadString(url);
		return parseCollections(jsonData);
	}
	
	protected void applyResults(ArrayList<Collection> result) {
		super.onPostExecute(result);
		
		// The progress bar is hidden even when the page is empty or failed.
		fragment.progressBar.setVisibility(View.INVISIBLE);
		
		int prevItemCount = fragment.collections.size();
		if(result != null && result.size() > 0) {
			int count = result.size();
			fragment.collections.addAll(result);
			if(!fragment.gridView.isShown())
				fragment.gridView.setVisibility(View.VISIBLE);
			
			fragment.adapter.notifyDataSetChanged();
			
			// A full page of 50 or more re-enables scroll loading. A short page ends paging; e.g.
			// 20 items sets hasNextPage to false and leaves canLoadMore false.
			if(count < 50)
				fragment.hasNextPage = false;
			else
				fragment.canLoadMore = true;
			// page advances only on a non-empty result, and the new page number is recorded as
			// loaded.
			fragment.page++;
			fragment.loadedPages.append(fragment.page, true);
		}else if(prevItemCount == 0 && fragment.appContext != null){
			Toast.makeText(fragment.appContext, R.string.toast_no_records, Toast.LENGTH_SHORT).show();
		}		
	}
	
	@Override
	protected ArrayList<Collection> doInBackground(String... params) {
		return fetchCollections(params);
	}
	
	@Override
	protected void onPostExecute(ArrayList<Collection> result) {
		applyResults(result);
	}
	
	final CollectionFragment fragment;
}
