/*
 * Keeps bookmarked wallpapers for one account in four content-provider tables and syncs them with
 * a remote service. The `wallpaper` table holds a wallpaper's main fields, and the two child
 * tables hold its optional extra images, all keyed by `entry_id`. The `bookmark` table records
 * per-account saved state and timestamps. A single shared instance, built once through
 * `getOrCreateInstance`, holds the context, resolver, an LRU cache of loaded wallpapers and a map
 * of pages already requested. Fetch methods build request URLs and hand them to background tasks,
 * which report back through `callback` or `pageListener`. Sync methods compare save times and push
 * or pull only the newer side.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.lib.WallpaperMessage;
import com.solvelin.wpcasa.util.WallpaperSizes;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WallpaperDataManager {
	/**
	 * Base content URI shared by all four table URIs below, read once when the class loads.
	 */
	public static final String baseUri = AppSettings.getContentUri();
	public static final Uri wallpaperUri = Uri.parse(baseUri + "wallpaper");
	public static final Uri child1Uri = Uri.parse(baseUri + "child_1");
	public static final Uri child2Uri = Uri.parse(baseUri + "child_2");
	public static final Uri bookmarkUri = Uri.parse(baseUri + "bookmark");
	/**
	 * Projection for `getWallpaper`; `saveWallpaper` writes the same column names, so the two
	 * lists must change together.
	 */
	public static final String[] wallpaperColumns = new String[] { "_id",
			"title", "description", "date", "entry_path", "entry_filename",
			"entry_id", "entry_hash", "entry_type", "entry_width",
			"entry_height", "entry_filesize", "entry_downloads",
			"root_cat_id", "entry_big_thumbs" };
	public static final String[] child1Columns = new String[] { "_id",
			"entry_id", "child_1_id", "child_1_type", "child_1_path",
			"child_1_hash", "child_1_width", "child_1_height" };
	public static final String[] child2Columns = new String[] { "_id",
			"entry_id", "child_2_id", "child_2_type", "child_2_path",
			"child_2_hash", "child_2_width", "child_2_height" };
	/**
	 * `time` holds the save time in milliseconds and is the sort key for bookmark listings;
	 * `save_time` keeps the text form that sync compares and sends.
	 */
	public static final String[] bookmarkColumns = new String[] { "_id",
			"account_id", "entry_id", "save_time", "saved", "time" };

	/**
	 * Held weakly so a finished or discarded comment task is not kept alive by the long-lived
	 * singleton.
	 */
	private WeakReference<AsyncTask> task;

	/**
	 * Private so that all callers share the one instance. The cache holds at most 100 wallpapers,
	 * keyed by entry id.
	 */
	private WallpaperDataManager(Context context, String rootCatId) {
		this.context = context;
		resolver = context.getContentResolver();
		this.rootCatId = rootCatId;
		cache = new LruCache<String, WallpaperMessage>(100);
		pageStates = new SparseIntArray();
		tasks = new SparseArray<SyncTask>();
	}

	private static WallpaperDataManager instance;

	/**
	 * Returns null until `getOrCreateInstance` has run once.
	 */
	public static WallpaperDataManager getInstance() {
		return instance != null ? instance : null;
	}

	/**
	 * Only the first call's context and `rootCatId` are used; later calls return the existing
	 * instance and ignore their arguments.
	 */
	public static WallpaperDataManager getOrCreateInstance(Context context,
			String rootCatId) {

		if (instance == null) {
			instance = new WallpaperDataManager(context, rootCatId);
		}
		return instance;
	}

	/**
	 * Root category sent with user requests, stored as each wallpaper's `root_cat_id`, and, when
	 * "0", the switch that turns on search excludes.
	 */
	protected String rootCatId;
	/**
	 * Category sent with community requests; it stays null until `setCategoryId` is called.
	 */
	protected String categoryId;
	/**
	 * Refreshed from the "preview_size" preference (default 2) by several methods before thumbnail
	 * paths are built.
	 */
	int previewSize;
	private BuilderCallback urlFormatter;
	Context context;
	ContentResolver resolver;
	RefreshListener callback;
	ResultListener pageListener;
	LruCache<String, WallpaperMessage> cache;
	/**
	 * Page number mapped to state, where 2 means already requested. Missing pages read as 0, so
	 * they are requested.
	 */
	SparseIntArray pageStates;
	/**
	 * Only key 0 is used, for the tracked sync task.
	 */
	SparseArray<SyncTask> tasks;

	/**
	 * Tolerates null and already-closed cursors, so callers can close unconditionally.
	 */
	void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/**
	 * Removes two cached copies of one wallpaper: the saved file, named after the last segment of
	 * `originPath`, and the temp file, named after `id.hashCode()`. Nothing happens when there is
	 * no cache directory.
	 */
	void deleteCachedFiles(String id, String originPath) {
		File dir = MemoryUtils.getCacheDir(context);
		if (dir == null) {
			return;
		}
		File saveDir = new File(dir.getPath() + "/save");
		// The greedy pattern keeps only the text after the last slash, so "a/b/c.jpg" becomes
		// "c.jpg". A path with no slash is used unchanged.
		File saveFile = new File(saveDir, originPath.replaceAll(
				".*\\/(.*)", "$1"));
		if (saveFile != null && saveFile.exists()) {
			saveFile.delete();
		}
		File tempDir = new File(dir.getPath() + "/temp");
		File tempFile = new File(tempDir, String.valueOf(id.hashCode()));
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * Pushes local bookmark changes made after `syncTime` to `url`. Returns 1 when the server
	 * replies with an integer and 2 when it replies with anything else or nothing.
	 */
	int syncDelta(String syncTime, String userId, String url) {
		long syncMillis = DateUtils.parseToMillis(syncTime, "GMT+8");
		ArrayList<Request> deltaItems = loadEntries(userId);
		JSONArray array = new JSONArray();
		int N = deltaItems.size();
		for (int i = 0; i < N; i++) {
			Request item = deltaItems.get(i);
			long changeMillis = DateUtils.parseToMillis(item.saveTime, "GMT+8");
			// Only rows saved strictly later than the last sync are sent; a row stamped exactly at
			// the sync time is skipped.
			if (changeMillis > syncMillis) {
				JSONObject object = new JSONObject();
				try {
					object.put("UserID", userId);
					object.put("ItemID", item.message.getParentId());
					object.put("LastModified", item.saveTime);
					// A locally unsaved bookmark (saved 0) is reported as deleted "1", which
					// mirrors how `syncEntries` reads "Deleted".
					object.put("Deleted", item.saved == 0 ? "1" : "0");
					// This is the manager's `rootCatId`, because `loadEntries` fills every request
					// with it.
					object.put("RootCatId", item.rootCatId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(object);
			}
		}
		String json = array.toString();
		String moreJson = "delta=" + json;
		// The JSON is sent as a form field, so spaces and double quotes are percent-encoded by
		// hand here.
		moreJson = moreJson.replace(" ", "%20").replace("\"", "%22");
		String result = NetworkUtils.postString(url, moreJson);
		if (result != null) {
			try {
				// Only whether the reply parses as an integer matters; its value is ignored.
				Integer.parseInt(result);
				return 1;
			} catch (NumberFormatException e) {
				return 2;
			}
		}
		return 2;
	}

	/**
	 * Pulls remote bookmark changes and merges them into the local tables. The result is 1 on
	 * success, including an empty "0" reply. It is 4 when the reply is "-1" and 2 when nothing was
	 * downloaded or the reply is not a JSON array.
	 */
	final int syncEntries(String accountId, String uri) {
		int state;
		ArrayList<Request> syncItems = new ArrayList<Request>();
		String content = NetworkUtils.downloadString(uri);
		String json = null;
		if (content != null) {
			// When the reply has no '[' the pattern does not match and the text is kept whole, so
			// bare "-1" and "0" replies reach the checks below.
			json = content.replaceAll(".*(\\[.*)", "$1");
		}
		int result = 1;
		if (json != null) {
			if (json.equals("-1")) {
				result = 4;
			} else if (!json.equals("0")) {
				try {
					JSONArray array = new JSONArray(json);
					int N = array.length();
					for (int i = 0; i < N; i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						String lastModified = getJsonString(jsonObject, "LastModified");
						// The remote flag is inverted into the local `saved` value: "Deleted" 0
						// gives saved 1, and any other number gives saved 0.
						state = Integer.parseInt(getJsonString(jsonObject,
								"Deleted")) == 0 ? 1 : 0;
						String rootCat = getJsonString(jsonObject, "RootCatId");
						WallpaperMessage message = parseWallpaper(jsonObject);
						syncItems.add(new Request(WallpaperDataManager.this, accountId,
								lastModified, state, rootCat, message));

					}
				} catch (JSONException e) {
					Log.e("WpcasaDataManager", "exception = " + e.toString());
					e.printStackTrace();
					// Items parsed before the failing element are still merged below even though
					// the result becomes 2.
					result = 2;
				}
			}
		} else {
			result = 2;
		}

		// Merge step. An existing bookmark row is overwritten only when the remote time is
		// strictly newer. A missing row is created only for saved items, so remote deletions of
		// unknown bookmarks leave no trace.
		int N = syncItems.size();
		for (int i = 0; i < N; i++) {
			Request item = syncItems.get(i);
			// insertBookmark uses the same account id through Request.accountId.
			Cursor cursor = resolver.query(bookmarkUri, bookmarkColumns,
					"account_id=? and entry_id=?",
					new String[] { accountId, item.message.getParentId() }, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					long nextTimeUtc = DateUtils.parseToMillis(item.saveTime,
							"GMT+8");
					String save_time = cursor.getString(cursor
							.getColumnIndex("save_time"));
					long originTimeUtc = DateUtils.parseToMillis(save_time,
							"GMT+8");
					// For example, remote 12:05 against local 12:00 overwrites, but equal times
					// keep the local row.
					if (nextTimeUtc > originTimeUtc) {
						saveBookmark(accountId, item.message.getParentId(),
								item.saved, item.saveTime);
					}
				}
			} else {
				if (item.saved == 1) {
					insertBookmark(item);
					// The bookmark row needs wallpaper rows behind it, because `getSavedEntries`
					// and `loadEntries` rebuild each entry from those tables.
					saveWallpaper(item.message);
				}
			}
			closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Lists the account's saved bookmarks, newest first by `time`. Each wallpaper is loaded from
	 * the local tables and cached. For each one it returns a small preview URL and a full URL
	 * sized by the "preview_size" preference.
	 */
	final ArrayList<ThumbItem> getSavedEntries(String accountId) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("preview_size", "2");
		previewSize = Integer.parseInt(pref);
		ArrayList<ThumbItem> savedItems = new ArrayList<ThumbItem>();
		Cursor cursor = resolver.query(bookmarkUri, bookmarkColumns,
				"account_id=? and saved=1", new String[] { accountId },
				"time desc");
		while (cursor.moveToNext()) {
			String parent = cursor.getString(cursor.getColumnIndex("entry_id"));
			WallpaperMessage wallpaper = getWallpaper(parent);
			cache.put(parent, wallpaper);
			// The preview always uses the fixed "thumb_mobi_3_" thumbnail, whatever the preference
			// says.
			String preview = wallpaper.getEntryPath() + "thumb_mobi_3_"
					+ wallpaper.getEntryHash() + ".jpg";
			String full = getThumbnailPath(previewSize, wallpaper);
			savedItems.add(new ThumbItem(parent, preview, full));
		}
		closeCursor(cursor);
		return savedItems;
	}

	/**
	 * Reads every bookmark row for the account, saved or not, into requests for `syncDelta`. A
	 * null account gives an empty list.
	 */
	private ArrayList<Request> loadEntries(String account) {
		ArrayList<Request> savedItems = new ArrayList<Request>();
		if (account != null) {
			Cursor cursor = resolver.query(bookmarkUri, bookmarkColumns,
					"account_id=?", new String[] { account }, "time desc");
			while (cursor.moveToNext()) {
				int saved = cursor.getInt(cursor.getColumnIndex("saved"));
				String saveTime = cursor.getString(cursor
						.getColumnIndex("save_time"));
				String entry = cursor.getString(cursor
						.getColumnIndex("entry_id"));
				// The root category is not stored per bookmark, so this manager's `rootCatId` is
				// used for every row.
				String rootCat = rootCatId;
				WallpaperMessage wallpaper = getWallpaper(entry);
				savedItems
						.add(new Request(this, account, saveTime, saved, rootCat,
								wallpaper));
			}
			closeCursor(cursor);
		}
		return savedItems;
	}

	/**
	 * Builds a message from the three tables for one entry id. If a table has several matching
	 * rows, the last one wins. If it has none, those fields keep the defaults of a new
	 * `WallpaperMessage`.
	 */
	public WallpaperMessage getWallpaper(String parent) {
		WallpaperMessage message = new WallpaperMessage();
		Cursor mainCursor = resolver.query(wallpaperUri, wallpaperColumns,
				"entry_id=?", new String[] { parent }, null);
		while (mainCursor.moveToNext()) {
			message.setTitle(mainCursor.getString(mainCursor
					.getColumnIndex("title")));
			message.setDescription(mainCursor.getString(mainCursor
					.getColumnIndex("description")));
			message.setDate(mainCursor.getString(mainCursor
					.getColumnIndex("date")));
			message.setEntryPath(mainCursor.getString(mainCursor
					.getColumnIndex("entry_path")));
			message.setEntryName(mainCursor.getString(mainCursor
					.getColumnIndex("entry_filename")));
			message.setParentId(mainCursor.getString(mainCursor
					.getColumnIndex("entry_id")));
			message.setEntryHash(mainCursor.getString(mainCursor
					.getColumnIndex("entry_hash")));
			message.setEntryType(mainCursor.getString(mainCursor
					.getColumnIndex("entry_type")));
			message.setWidth(mainCursor.getInt(mainCursor
					.getColumnIndex("entry_width")));
			message.setHeight(mainCursor.getInt(mainCursor
					.getColumnIndex("entry_height")));
			message.setEntryFileSize(mainCursor.getInt(mainCursor
					.getColumnIndex("entry_filesize")));
			message.setCount(mainCursor.getInt(mainCursor
					.getColumnIndex("entry_downloads")));
			message.setEntryBigThumbs(mainCursor.getString(mainCursor
					.getColumnIndex("entry_big_thumbs")));
		}
		closeCursor(mainCursor);

		Cursor child1Cursor = resolver.query(child1Uri, child1Columns,
				"entry_id=?", new String[] { parent }, null);
		while (child1Cursor.moveToNext()) {
			message.setChild1Id(child1Cursor.getString(child1Cursor
					.getColumnIndex("child_1_id")));
			message.setChild1Type(child1Cursor.getString(child1Cursor
					.getColumnIndex("child_1_type")));
			message.setChild1Path(child1Cursor.getString(child1Cursor
					.getColumnIndex("child_1_path")));
			message.setChild1Hash(child1Cursor.getString(child1Cursor
					.getColumnIndex("child_1_hash")));
			message.setChild1Width(child1Cursor.getInt(child1Cursor
					.getColumnIndex("child_1_width")));
			message.setChild1Height(child1Cursor.getInt(child1Cursor
					.getColumnIndex("child_1_height")));
		}
		closeCursor(child1Cursor);

		Cursor child2Cursor = resolver.query(child2Uri, child2Columns,
				"entry_id=?", new String[] { parent }, null);
		while (child2Cursor.moveToNext()) {
			message.setChild2Id(child2Cursor.getString(child2Cursor
					.getColumnIndex("child_2_id")));
			message.setChild2Type(child2Cursor.getString(child2Cursor
					.getColumnIndex("child_2_type")));
			message.setChild2Path(child2Cursor.getString(child2Cursor
					.getColumnIndex("child_2_path")));
			message.setChild2Hash(child2Cursor.getString(child2Cursor
					.getColumnIndex("child_2_hash")));
			message.setChild2Width(child2Cursor.getInt(child2Cursor
					.getColumnIndex("child_2_width")));
			message.setChild2Height(child2Cursor.getInt(child2Cursor
					.getColumnIndex("child_2_height")));
		}
		closeCursor(child2Cursor);
		return message;
	}

	/**
	 * Maps one sync reply object to a message. A missing key yields "" or 0 through the helpers
	 * below instead of failing the whole item.
	 */
	public WallpaperMessage parseWallpaper(JSONObject object) {
		WallpaperMessage message = new WallpaperMessage();
		message.setParentId(getJsonString(object, "ItemID"));
		message.setTitle(getJsonString(object, "title"));
		message.setDate(getJsonString(object, "date_added"));
		message.setEntryHash(getJsonString(object, "entry_hash"));
		message.setEntryType(getJsonString(object, "entry_type"));
		message.setWidth(getJsonInt(object, "entry_width"));
		message.setHeight(getJsonInt(object, "entry_height"));
		message.setEntryFileSize(getJsonInt(object, "entry_filesize"));
		message.setEntryPath(getJsonString(object, "entry_path"));
		message.setEntryBigThumbs(getJsonString(object, "entry_big_thumbs"));
		message.setChild1Id(getJsonString(object, "child_1_id"));
		message.setChild1Type(getJsonString(object, "child_1_type"));
		message.setChild1Hash(getJsonString(object, "child_1_hash"));
		message.setChild1Width(getJsonInt(object, "child_1_width"));
		message.setChild1Height(getJsonInt(object, "child_1_height"));
		message.setChild1Path(getJsonString(object, "child_1_path"));
		message.setChild2Id(getJsonString(object, "child_2_id"));
		message.setChild2Type(getJsonString(object, "child_2_type"));
		message.setChild2Hash(getJsonString(object, "child_2_hash"));
		message.setChild2Width(getJsonInt(object, "child_2_width"));
		message.setChild2Height(getJsonInt(object, "child_2_height"));
		message.setChild2Path(getJsonString(object, "child_2_path"));
		return message;
	}

	/**
	 * Chooses a thumbnail sized to the screen and preview setting. It falls back to the
	 * "thumb_big_" image when no sized URL is produced or the device runs API level 10 or lower.
	 */
	public String getThumbnailPath(int preview, WallpaperMessage wallpaper) {
		int[] frameSizes = WallpaperSizes.resolveSize(context.getResources()
				.getDisplayMetrics().widthPixels, context.getResources()
				.getDisplayMetrics().heightPixels, wallpaper, preview);
		String path = WallpaperSizes.buildThumbImageUrl(wallpaper,
				frameSizes[0], frameSizes[1], -1);
		String srcPath = wallpaper.getEntryPath() + "thumb_big_"
				+ wallpaper.getEntryType() + "_" + wallpaper.getEntryHash() + ".jpg";
		return path != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? path : srcPath;
	}

	/**
	 * Returns "" when the key is absent, so callers never see a `JSONException`.
	 */
	public String getJsonString(JSONObject object, String name) {
		String val = "";
		try {
			val = object.getString(name);
		} catch (JSONException e) {
			// not fatal
		}
		return val;
	}

	/**
	 * Starts a background load for list `type`. Type 1 passes `tag` straight through with no URL.
	 * Every other type converts the list position to a 50-item page, skips pages already
	 * requested, and builds the page URL for that type.
	 */
	public void fetchPage(int type, int listPos, String tag,
			RefreshListener callback) {
		this.callback = callback;
		String[] args;
		if (type == 1) {
			args = new String[3];
			args[0] = "" + type;
			args[1] = tag;
			new MessageLoadTask(WallpaperDataManager.this).execute(args);
		} else {
			final String excludes;
			String formattedUri = "";
			if (context != null) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				excludes = rootCatId.equals("0") ? AppSettings
						.getSearchExcludes(sp) : "";
			} else {
				excludes = "";
			}
			// For example, `listPos` 0–49 maps to page 1 and `listPos` 120 maps to page 3.
			int page = listPos / 50 + 1; // 50 items per page
			// 2 marks a page as already requested
			if (pageStates.get(page) != 2) {
				pageStates.put(page, 2);
				args = new String[3];
				args[0] = "" + type;
				args[1] = page + "";
				// Types 2 and 3 scope by `rootCatId`. Types 4 to 8 scope by `categoryId` and the
				// excludes list, and type 6 also sends the locale. Types 9 and 10 take a format
				// with one page placeholder from `urlFormatter`. In any other case, or with no
				// formatter, `args[2]` stays null.
				if (type == 2) {
					String baseUri = "http://api.gallery.example/user/get_item?page=%s&Rootcatid=";
					formattedUri = String.format(baseUri, page);
					formattedUri += rootCatId;
					args[2] = formattedUri;
				} else if (type == 4) {
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_comment?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 3) {
					String baseUri = "http://api.gallery.example/user/get_comment?page=%d&Rootcatid=";
					formattedUri = String.format(baseUri, page);
					formattedUri += rootCatId;
					args[2] = formattedUri;
				} else if (type == 5) {
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_item?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 6) {
					String locale = context != null ? URLEncoder.encode(context.getResources()
							.getConfiguration().locale.toString()) : "";
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_bookmark?page=%s&Rootcatid=%s&exclude_cat_ids=%s&locale=%s",
									page + "", categoryId, excludes, locale);
					args[2] = formattedUri;
				} else if (type == 7) {
					formattedUri = String
							.format("http://api.gallery.example/community/get_needcrop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 8) {
					formattedUri = String
							.format("http://api.gallery.example/community/get_crop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 9) {
					if (urlFormatter != null) {
						StringBuilder builder = new StringBuilder();
						urlFormatter.appendTo(builder);
						args[2] = String.format(builder.toString(), page);
					}
				} else if (type == 10) {
					if (urlFormatter != null) {
						StringBuilder builder = new StringBuilder();
						urlFormatter.appendTo(builder);
						args[2] = String.format(builder.toString(), page);
					}
				}
				new MessageLoadTask(WallpaperDataManager.this).execute(args);
			}
		}
	}

	/**
	 * Unlike `fetchPage`, `listPos` is sent as the page number as-is and is not divided by 50.
	 * This path is also scoped by `rootCatId` rather than `categoryId`, and it does not consult
	 * `pageStates`.
	 */
	public void fetchCommunityComments(int listType, int listPos,
			String category, ResultListener listener) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String excludes = rootCatId.equals("0") ? AppSettings
				.getSearchExcludes(sp) : "";
		previewSize = Integer.parseInt(sp.getString("preview_size", "2"));
		pageListener = listener;
		String baseUrl = "http://cdn.gallery.example/community/get_comment?page=%s&Rootcatid=%s&exclude_cat_ids=%s";
		String uri = String.format(baseUrl, listPos + "", rootCatId, excludes);
		String[] params = new String[2];
		params[0] = uri;
		params[1] = category;
		// Kept through `setTask` so callers can reach it with `getTask` while it is still
		// referenced.
		CommentsLoadTask task = new CommentsLoadTask(this, listType, listPos);
		setTask(task);
		task.execute(params);
	}

	/**
	 * The wallpaper id goes in params[0] and the URL in params[1]. params[2] is left null.
	 */
	public void fetchUserItems(int position, String parentId) {
		// The page is computed the same way as in `fetchPage` (50 items per page), but
		// `pageStates` is neither checked nor updated.
		int page = position / 50 + 1;
		String baseUri = "http://api.gallery.example/user/get_item?page=%s&Rootcatid=";
		String scopedUri = String.format(baseUri, page);
		String formattedUri = scopedUri + rootCatId;
		String[] params = new String[3];
		params[0] = parentId;
		params[1] = formattedUri;
		new MessageFetchTask(WallpaperDataManager.this).execute(params);
	}

	/**
	 * Loads items for the account from local data; results go to `listener`, which replaces any
	 * earlier page listener.
	 */
	public void fetchItem(int listType, String accountId, ResultListener listener) {
		pageListener = listener;
		new LocalItemsTask(this, listType).execute(accountId);
	}

	/**
	 * Same dispatch as `fetchPage`, but the page number is given directly as text and must parse
	 * as an integer. It shares `pageStates` with `fetchPage`, so a page requested through either
	 * method is skipped by both.
	 */
	public void fetchPageByIndex(int type, String pageIndex, String tag,
			RefreshListener callback) {
		this.callback = callback;
		String[] args;
		if (type == 1) {
			args = new String[3];
			args[0] = "" + type;
			args[1] = tag;
			new MessageLoadTask(WallpaperDataManager.this).execute(args);
		} else {
			final String excludes;
			String formattedUri = "";
			if (context != null) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				excludes = rootCatId.equals("0") ? AppSettings
						.getSearchExcludes(sp) : "";
			} else {
				excludes = "";
			}
			int page = Integer.parseInt(pageIndex);
			// 2 marks a page as already requested
			if (pageStates.get(page) != 2) {
				pageStates.put(page, 2);
				args = new String[3];
				args[0] = "" + type;
				args[1] = page + "";
				if (type == 2) {
					String baseUri = "http://api.gallery.example/user/get_item?page=%s&Rootcatid=";
					formattedUri = String.format(baseUri, page);
					formattedUri += rootCatId;
					args[2] = formattedUri;
				} else if (type == 4) {
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_comment?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 3) {
					String baseUri = "http://api.gallery.example/user/get_comment?page=%d&Rootcatid=";
					formattedUri = String.format(baseUri, page);
					formattedUri += rootCatId;
					args[2] = formattedUri;
				} else if (type == 5) {
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_item?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 6) {
					String locale = context != null ? URLEncoder.encode(context.getResources()
							.getConfiguration().locale.toString()) : "";
					formattedUri = String
							.format("http://cdn.gallery.example/community/get_bookmark?page=%s&Rootcatid=%s&exclude_cat_ids=%s&locale=%s",
									page + "", categoryId, excludes, locale);
					args[2] = formattedUri;
				} else if (type == 7) {
					formattedUri = String
							.format("http://api.gallery.example/community/get_needcrop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 8) {
					formattedUri = String
							.format("http://api.gallery.example/community/get_crop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
									page + "", categoryId, excludes);
					args[2] = formattedUri;
				} else if (type == 9) {
					if (urlFormatter != null) {
						StringBuilder builder = new StringBuilder();
						urlFormatter.appendTo(builder);
						args[2] = String.format(builder.toString(), page);
					}
				} else if (type == 10) {
					if (urlFormatter != null) {
						StringBuilder builder = new StringBuilder();
						urlFormatter.appendTo(builder);
						args[2] = String.format(builder.toString(), page);
					}
				}
				new MessageLoadTask(WallpaperDataManager.this).execute(args);
			}
		}
	}

	/**
	 * Replaces any earlier reference, so only the most recent task is reachable through `getTask`.
	 */
	public void setTask(AsyncTask task) {
		this.task = new WeakReference<AsyncTask>(task);
	}

	/**
	 * Used only by list types 9 and 10. The built string must contain a single placeholder for the
	 * page number.
	 */
	public void setUrlFormatter(BuilderCallback formatter) {
		urlFormatter = formatter;
	}

	/**
	 * Insert-only: an existing row for this account and entry is left untouched, unlike
	 * `saveBookmark`, which overwrites.
	 */
	public void insertBookmark(Request request) {
		Cursor c = resolver.query(bookmarkUri, bookmarkColumns,
				"account_id=? and entry_id=?", new String[] { request.accountId,
						request.message.getParentId() }, null);
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			long time = DateUtils.parseToMillis(request.saveTime, "GMT+8");
			values.put("account_id", request.accountId);
			values.put("entry_id", request.message.getParentId());
			values.put("saved", request.saved);
			values.put("save_time", request.saveTime);
			values.put("time", time);
			resolver.insert(bookmarkUri, values);
		}
		closeCursor(c);
	}

	/**
	 * Upserts the wallpaper row and each child row: it tries an update on `entry_id` first and
	 * inserts when no row changed. Child rows are written only when their id is non-null.
	 */
	public void saveWallpaper(WallpaperMessage item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("date", item.getDateString());
		values.put("entry_path", item.getEntryPath());
		values.put("entry_filename", item.getEntryName());
		values.put("entry_id", item.getParentId());
		values.put("entry_hash", item.getEntryHash());
		values.put("entry_type", item.getEntryType());
		values.put("entry_width", item.getWidth());
		values.put("entry_height", item.getHeight());
		values.put("entry_filesize", item.getEntryFileSize());
		values.put("entry_downloads", item.getCount());
		// The root category comes from this manager, not from the message.
		values.put("root_cat_id", rootCatId);
		values.put("entry_big_thumbs", item.getEntryBigThumbs());
		if (resolver.update(wallpaperUri, values, "entry_id=?",
				new String[] { item.getParentId() }) < 1) {
			resolver.insert(wallpaperUri, values);
		}
		if (item.getChild1Id() != null) {
			values = new ContentValues();
			values.put("entry_id", item.getParentId());
			values.put("child_1_id", item.getChild1Id());
			values.put("child_1_type", item.getChild1Type());
			values.put("child_1_path", item.getChild1Path());
			values.put("child_1_hash", item.getChild1Hash());
			values.put("child_1_width", item.getChild1Width());
			values.put("child_1_height", item.getChild1Height());
			if (resolver.update(child1Uri, values, "entry_id=?",
					new String[] { item.getParentId() }) < 1) {
				resolver.insert(child1Uri, values);
			}
		}
		if (item.getChild2Id() != null) {
			values = new ContentValues();
			values.put("entry_id", item.getParentId());
			values.put("child_2_id", item.getChild2Id());
			values.put("child_2_type", item.getChild2Type());
			values.put("child_2_path", item.getChild2Path());
			values.put("child_2_hash", item.getChild2Hash());
			values.put("child_2_width", item.getChild2Width());
			values.put("child_2_height", item.getChild2Height());
			if (resolver.update(child2Uri, values, "entry_id=?",
					new String[] { item.getParentId() }) < 1) {
				resolver.insert(child2Uri, values);
			}
		}
	}

	/**
	 * Starts a two-way bookmark sync on a background task: the GET URL carries the last sync time
	 * and the POST URL receives local changes. Nothing starts while a tracked sync is running.
	 */
	public void syncBookmarks(String time, String userId, int callbackId) {
		String since = "";
		try {
			// `URLEncoder` turns spaces into '+' and colons into "%3A". Both are rewritten, so "a
			// b:c" is sent as "a%20b:c". If encoding fails, `since` stays "".
			since = URLEncoder.encode(time, "utf-8").replace("+", "%20")
					.replace("%3A", ":");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String getUrl = String
				.format("http://api.gallery.example/user/syn_bookmark_get?since=%s&Rootcatid=",
						since) + rootCatId;
		String postUrl = "http://api.gallery.example/user/syn_bookmark_commit";
		String[] params = new String[] { time, userId, getUrl, postUrl };
		if (!isSyncRunning()) {
			SyncTask task = new SyncTask(this, callbackId);
			// Only tasks with `callbackId` 2 are stored, so only they block later calls through
			// `isSyncRunning`.
			if (callbackId == 2) {
				tasks.put(0, task);
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				task.execute(params);
			} else {
				// On API level 11 and up, the thread pool lets the sync run alongside other
				// AsyncTasks instead of waiting behind them on the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
		}
	}

	/**
	 * Upserts the bookmark for account and entry. `time` is derived from `saveTime` so that
	 * listings sort by it.
	 */
	public void saveBookmark(String accountId, String parentId, int saved,
			String saveTime) {
		ContentValues values = new ContentValues();
		long time = DateUtils.parseToMillis(saveTime, "GMT+8");
		values.put("account_id", accountId);
		values.put("entry_id", parentId);
		values.put("saved", saved);
		values.put("save_time", saveTime);
		values.put("time", time);
		if (resolver.update(bookmarkUri, values,
				"account_id=? and entry_id=?",
				new String[] { accountId, parentId }) == 0) {
			resolver.insert(bookmarkUri, values);
		}
	}

	/**
	 * True only when a row exists with saved set to 1; a bookmark that was unsaved still has a row
	 * but returns false.
	 */
	public boolean isSaved(String accountId, String parent) {
		Cursor c = resolver.query(bookmarkUri, bookmarkColumns,
				"account_id=? and entry_id=? and saved=1", new String[] { accountId,
						parent }, null);
		boolean isSaved = c.getCount() != 0;
		closeCursor(c);
		return isSaved;
	}

	/**
	 * Returns 0 when the key is absent or not numeric.
	 */
	public int getJsonInt(JSONObject object, String name) {
		int val = 0;
		try {
			val = object.getInt(name);
		} catch (JSONException e) {
			// not fatal
		}
		return val;
	}

	/**
	 * Recreates either structure if it is null, then empties it. Clearing `pageStates` lets every
	 * page be requested again.
	 */
	public void clearCache() {
		if (cache == null) {
			cache = new LruCache<String, WallpaperMessage>(100);
		}
		cache.evictAll();
		if (pageStates == null) {
			pageStates = new SparseIntArray();
		}
		pageStates.clear();
	}

	/**
	 * Like `fetchCommunityComments`, `listPos` is used directly as the page number and
	 * `pageStates` is not consulted.
	 */
	public void fetchUserComments(int listType, int listPos, String tag,
			ResultListener listener) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("preview_size", "2");
		previewSize = Integer.parseInt(pref);
		pageListener = listener;
		String baseUrl = "http://api.gallery.example/user/get_comment?page=%d&Rootcatid=";
		String uri = String.format(baseUrl, listPos);
		uri += rootCatId;
		String[] params = new String[2];
		params[0] = uri;
		params[1] = tag;
		CommentsLoadTask task = new CommentsLoadTask(this, listType, listPos);
		setTask(task);
		task.execute(params);
	}

	public boolean isCached(String id) {
		boolean ret = false;
		synchronized (cache) {
			WallpaperMessage cached = cache.get(id);
			ret = cached != null;
		}
		return ret;
	}

	public WallpaperMessage getCached(String id) {
		synchronized (cache) {
			return cache.get(id);
		}
	}

	/**
	 * Runs the cleanup task for this manager.
	 */
	public void syncAll() {
		new BookmarkCleanupTask(this).execute();
	}

	/**
	 * `listPos` is used directly as the page number here too; results go to `listener` through the
	 * task.
	 */
	public void fetchUserItemsPage(int listType, int listPos,
			String accountId, ResultListener listener) {
		String pref = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("preview_size", "2");
		previewSize = Integer.parseInt(pref);
		pageListener = listener;
		String baseUri = "http://api.gallery.example/user/get_item?page=%s&Rootcatid=";
		String uri = String.format(baseUri, listPos);
		String formattedUri = uri + rootCatId;
		String[] params = new String[2];
		params[0] = formattedUri;
		params[1] = accountId;
		new ThumbsLoadTask(this, listType, listPos).execute(params);
	}

	public void setCallback(RefreshListener callback) {
		this.callback = callback;
	}

	public void setPageListener(ResultListener listener) {
		pageListener = listener;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Only a task in the RUNNING state counts, so a tracked task that is still pending or has
	 * finished does not block a new sync.
	 */
	public boolean isSyncRunning() {
		SyncTask task = tasks.get(0);
		return task != null
				&& task.getStatus() == AsyncTask.Status.RUNNING;
	}

	public LruCache<String, WallpaperMessage> getCache() {
		return cache;
	}

	/**
	 * Reads the preference on every call and also updates the shared `previewSize` field.
	 */
	public int getPreviewSize() {
		String pref = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("preview_size", "2");
		previewSize = Integer.parseInt(pref);
		return previewSize;
	}

	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * Returns null when no task was set or the last one has been garbage-collected.
	 */
	public AsyncTask getTask() {
		if (task != null) {
			return task.get();
		}
		return null;
	}
}
