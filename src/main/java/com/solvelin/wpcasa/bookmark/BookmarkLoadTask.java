/*
 * Downloads a JSON list of bookmarked wallpapers on a background thread and parses each entry into
 * a message stored in the shared WallpaperDataManager cache. For each entry it also builds a
 * ThumbItem with the thumbnail URL and local path. On the UI thread it passes the list, tagged
 * with the constructor's index, to the owning TaskFragment's list callback, then removes that
 * fragment by its tag.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 즐겨찾기 불러오는 AsyncTask 클래스
 * 
 */
class BookmarkLoadTask extends AsyncTask<String, String, ArrayList<ThumbItem>> {
	final TaskFragment fragment;
	private int index;

	public BookmarkLoadTask(TaskFragment fragment, int index) {
		this.fragment = fragment;
		this.index = index;
	}

	/* 썸네일 리스트 Parsing 및 캐시에 넣기 */
	protected ArrayList<ThumbItem> loadBookmarks(String... params) {
		// Only params[1] is read, so execute must be given at least two arguments; params[0] is
		// ignored here.
		String jsonUrl = params[1];
		WpcasaApp app = WpcasaApp.getInstance(fragment.getActivity());
		WallpaperDataManager manager = WallpaperDataManager
				.getOrCreateInstance(fragment.getActivity(), app.rootCatId);
		// The loop below writes into getCache(), so clearCache is called whenever getCache returns
		// null.
		if (null == manager.getCache()) {
			manager.clearCache();
		}
		int previewConstant = manager.getPreviewSize();
		ArrayList<ThumbItem> list = new ArrayList<ThumbItem>();
		String requestResult = NetworkUtils.downloadString(jsonUrl);
		// A failed download (null) is mapped to "0", so a failure and a literal "0" reply both
		// return the empty list.
		if (requestResult == null) {
			requestResult = "0";
		}
		if (requestResult.equals("0")) {
			return list;
		}
		// Drops everything before the first '[' so any prefix ahead of the JSON array is skipped;
		// for example "abc[1,2]" becomes "[1,2]", while text after the array is kept.
		requestResult = requestResult.replaceAll("[^\\[]*(\\[.*)", "$1");
		try {
			JSONArray rArray = new JSONArray(requestResult);
			for (int i = 0; i < rArray.length(); ++i) {
				JSONObject rObj = (JSONObject) rArray.get(i);
				WallpaperMessage message = manager.parseWallpaper(rObj);
				// Cache entries are keyed by the message's parent id, and the same id also becomes
				// the ThumbItem's id.
				manager.getCache().put(message.getParentId(), message);
				StringBuilder sb = new StringBuilder();
				sb.append(message.getEntryPath()).append("thumb_mobi_3_")
						.append(message.getEntryHash()).append(".jpg");
				ThumbItem item = new ThumbItem(message.getParentId(),
						sb.toString(), manager.getThumbnailPath(
								previewConstant, message));
				list.add(item);
			}

		} catch (JSONException e) {
			// On a parse error, the items added before the failing element are still returned.
			e.printStackTrace();
		}
		return list;
	}

	/* 결과 리스트를 콜백으로 전달하고 fragment를 제거 */
	protected void handleResult(ArrayList<ThumbItem> result) {
		super.onPostExecute(result);
		if (fragment.listCallback != null) {
			// The index from the constructor lets the receiver tell which of several load requests
			// this result answers.
			fragment.listCallback.onListResult(index, result);
		}
		// The host fragment is removed even when no callback is set, so each task's fragment lives
		// only for one load.
		fragment.removeFragmentByTag(fragment.getFragmentManager(),
				fragment.tag);
	}

	@Override
	protected ArrayList<ThumbItem> doInBackground(String... params) {
		return loadBookmarks(params);
	}

	@Override
	protected void onPostExecute(ArrayList<ThumbItem> result) {
		handleResult(result);
	}

}
