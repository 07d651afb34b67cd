package com.solvelin.wpcasa.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.lib.CatMessage;
import com.solvelin.wpcasa.lib.FeedType;
import com.solvelin.wpcasa.lib.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a category list from the catalogue (by category, by date, by colour or the searches of a
 * period) into CatMessages, through a cache file in cacheDir.
 */
public final class CatFeedLoader {

	private CatFeedLoader() {
	}

	/**
	 * The catalogue's lists, as the current screens read them; a search period row's id is the
	 * root id, "@" and the days, for example "0@7" (searches of the last seven days from today).
	 */
	public static String buildFeedUrl(String id, String localeName, boolean byDate, boolean byColor, boolean bySearch) {
		// byDate wins over byColor, and byColor over bySearch, the same order loadCats uses for
		// the cache file name.
		if (byDate) {
			return String.format("http://catalog.example/cat/date?cat_id=%s", id);
		} else if (byColor) {
			return "http://catalog.example/cat/color";
		} else if (bySearch) {
			// An id without "@" puts the whole id in both cat_id and last_days. start_date is
			// today in the default time zone.
			return String.format("http://catalog.example/cat/search?cat_id=%s&start_date=%s&last_days=%s&lang=%s",
					id.replaceAll("@.*", ""), new SimpleDateFormat("yyyyMMdd").format(new Date()),
					id.replaceAll(".*@", ""), localeName);
		}
		return String.format("http://catalog.example/cat/?id=%s&lang=%s", id, localeName);
	}

	/**
	 * A cached list is used unless refresh is set; a list answered as "0" has no rows. The rows
	 * carry the flags of the list they belong to, their children's titles as child names, and their
	 * item count.
	 */
	public static List loadCats(String rootCatId, boolean bookmarksEnabled, Resources res, String cacheDir,
			FeedType type, int navLevel, String url, String id, boolean refresh, boolean byDate,
			boolean byColor, boolean bySearch, String packageName) throws FeedConnectionException {
		// There is one file per list, for example "bySearch0_7.txt" for "0@7" and "cat_12.txt" for
		// "12". All by-date lists share "cat_by_date.txt" whatever the id.
		File cacheFile = new File(cacheDir, (byDate ? "cat_by_date" : byColor ? "byColor" : bySearch ? "bySearch"
				+ id.replace('@', '_') : "cat_" + id) + ".txt");
		String text = null;
		// An empty cache file counts as missing and is downloaded again.
		if (!refresh && cacheFile.exists()) {
			try {
				FileInputStream in = new FileInputStream(cacheFile);
				text = IoUtils.readStream(in);
				in.close();
			} catch (IOException e) {
				text = null;
			}
		}
		if (TextUtils.isEmpty(text)) {
			text = NetworkUtils.downloadString(url);
			if (TextUtils.isEmpty(text)) {
				// A failed or empty download throws and leaves the cache file untouched.
				throw new FeedConnectionException(url);
			}
			try {
				// A failed cache write is only logged; the downloaded text is still parsed.
				cacheFile.getParentFile().mkdirs();
				FileWriter writer = new FileWriter(cacheFile);
				writer.write(text);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		List messages = new ArrayList<CatMessage>();
		// Any answer without '[', such as "0", yields an empty list. It is cached the same way as
		// a full list.
		if (text.indexOf('[') < 0) {
			return messages;
		}
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CatMessage message = new CatMessage();
				message.setMessageId(WallpaperUtils.getJsonString(json, "ID"));
				// Rows take the requested id as their category, not their own ID.
				message.setCategory(id);
				message.setTitleAndSubtitle(WallpaperUtils.getJsonString(json, "title"),
						WallpaperUtils.getJsonString(json, "title2"));
				message.setChildNames(WallpaperUtils.getJsonString(json, "subcat_titles"));
				message.setItemCount(WallpaperUtils.getJsonInt(json, "item_count"));
				message.setByDate(byDate);
				message.setByColor(byColor);
				message.setBySearch(bySearch);
				messages.add(message);
			}
		} catch (JSONException e) {
			throw new FeedConnectionException(url);
		}
		return messages;
	}
}
