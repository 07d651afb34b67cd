package com.solvelin.wpcasa.callback.comment.parser;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.commentmodel.WallpaperEntry;
import com.solvelin.wpcasa.lib.WallpaperMessage;
import com.solvelin.wpcasa.util.WallpaperSizes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses a page of the wallpaper grid feed into WallpaperEntry items and caches each wallpaper in
 * the WallpaperDataManager, so the preview finds it. "0" is an empty page, "-1" gives null.
 */
public class BookmarkListParser implements ResponseParser<ArrayList<ThumbItem>> {

	@Override
	public ArrayList<ThumbItem> parse(Context context, String rootCatId, String response) {
		// Drops everything before the first '[', so "xx[1]" becomes "[1]". Text with no '[' stays
		// as it is, so "0" and "-1" still compare below.
		String json = response.replaceAll("[^\\[]*(\\[.*)", "$1");
		if (json.equals("-1")) {
			return null;
		}
		ArrayList<ThumbItem> items = new ArrayList<ThumbItem>();
		// An empty list, not null: the page loaded but holds nothing.
		if (json.equals("0")) {
			return items;
		}
		WallpaperDataManager manager = WallpaperDataManager.getOrCreateInstance(context, rootCatId);
		int previewSize = manager.getPreviewSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			JSONArray entries = new JSONArray(json);
			for (int i = 0; i < entries.length(); i++) {
				WallpaperMessage msg = manager.parseWallpaper(entries.getJSONObject(i));
				// Cached under the parent id before the item is built, so the preview finds the
				// wallpaper by the same id the grid item carries.
				manager.getCache().put(msg.getParentId(), msg);
				// The preview image is built for the size resolveSize picks for this screen.
				int[] frame = WallpaperSizes.resolveSize(metrics.widthPixels, metrics.heightPixels, msg,
						previewSize);
				// The grid thumbnail is built from entry path and hash. The full path is the
				// preview-size thumbnail.
				items.add(new WallpaperEntry(msg.getParentId(), msg.getEntryPath() + "thumb_mobi_3_"
						+ msg.getEntryHash() + ".jpg", manager.getThumbnailPath(previewSize, msg),
						msg.getWidth(), msg.getHeight(), frame[0], frame[1]));
			}
		} catch (JSONException e) {
			// A malformed entry ends the loop, and the items parsed before it are still returned.
			e.printStackTrace();
		}
		return items;
	}
}
