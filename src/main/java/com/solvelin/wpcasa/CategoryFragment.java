/*
 * Loads lists of Category objects in the background and reports them to a CategoryListener. A
 * static factory stores a mode tag and a load id in the arguments, setArguments copies them into
 * fields, and onCreate picks one of five AsyncTask subclasses by that tag and starts it. The tasks
 * read the shared fields (context, language, country, loadId, listener) and call back into the
 * cache, raw-resource and JSON-parsing helpers here. When a task finishes, it calls the listener
 * on the UI thread and then removes this fragment by its tag. Because onAttach runs before
 * onCreate, the resources and context the helpers use are set before any task starts.
 */
package com.solvelin.wpcasa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Category;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CategoryFragment extends Fragment {

	/**
	 * The id does two jobs: it is the category fetched by ExternalCategoryTask, and it is the key
	 * echoed back to the listener.
	 */
	public static CategoryFragment newFromExternal(String loadId) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_from_external");
		args.putString("load_id", loadId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The given JSON is parsed with parseFullCategories instead of being fetched, and loadId only
	 * tags the result.
	 */
	public static CategoryFragment newFromString(String loadId,
			String jsonString) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_from_string");
		args.putString("load_id", loadId);
		args.putString("json_string", jsonString);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Age is judged by the file's modification time, and only when isCheckExpire is set. The tasks
	 * pass false on a second call to fall back to a stale copy after a failed download. With an
	 * expireTime of one hour, a file written 90 minutes ago is skipped on the first pass but
	 * returned on the fallback pass. A file that cannot be opened also yields null.
	 */
	final String readCachedFile(File rootDir, String fileName,
			boolean isCheckExpire, long expireTime) {
		String s = null;
		File cachedFile = new File(rootDir, fileName);
		// Missing or expired cache yields null
		if (!cachedFile.exists()
				|| (isCheckExpire && System.currentTimeMillis()
						- cachedFile.lastModified() > expireTime)) {
			return s;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cachedFile);
			s = readStream(fis);
			return s;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return s;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Reads the whole stream into a String using the platform default charset, and closing the
	 * buffered wrapper also closes the stream passed in. Returns null when NetworkUtils.readBytes
	 * yields null.
	 */
	private String readStream(InputStream is) {
		String result = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is);
			byte[] buffer = NetworkUtils.readBytes(-1, bis);
			if (buffer != null) {
				result = new String(buffer);
			}
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Encodes with the same default charset that readStream decodes with. The old file is deleted
	 * before writing, so if the write then fails, no cached copy remains. I/O errors are only
	 * printed, so the caller goes on with the text it already holds.
	 */
	final void writeCachedFile(String s, File rootDir, String fileName) {
		try {
			File cachedFile = new File(rootDir, fileName);
			if (cachedFile.exists()) {
				cachedFile.delete();
				cachedFile = new File(rootDir, fileName);
			}
			FileOutputStream fos = new FileOutputStream(cachedFile);
			try {
				fos.write(s.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request URL uses the app's root category id rather than loadId, which only tags the
	 * result.
	 */
	public static CategoryFragment newCatByDate(String loadId) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_cat_by_date");
		args.putString("load_id", loadId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * searchDays is sent verbatim as the last_days query value, next to today's date.
	 */
	public static CategoryFragment newCatBySearchDays(String loadId,
			String searchDays) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_cat_by_searchdays");
		args.putString("load_id", loadId);
		args.putString("search_days", searchDays);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Color categories come from a fixed URL, so loadId only tags the result.
	 */
	public static CategoryFragment newCatByColor(String loadId) {
		CategoryFragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_cat_by_color");
		args.putString("load_id", loadId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Commits with state loss allowed because the task callbacks can arrive after the host has
	 * saved its state. Tasks pass the fragment_tag argument value, so this finds the fragment only
	 * when it was added under that same string. Without a FragmentManager, nothing happens.
	 */
	final void removeFragmentByTag(String tag) {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.remove(fragment);
				transaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Set by setListener and read on the UI thread by the tasks, which skip the callback when it
	 * is null.
	 */
	CategoryListener listener;
	/**
	 * Mode chosen by the factory, and also the tag the tasks use to remove the fragment.
	 */
	String fragmentTag;
	/**
	 * Application context from onAttach, used from background threads for cache-directory and
	 * package lookups.
	 */
	Context context;
	private String jsonString;
	private Resources resources;
	/**
	 * Root category id from WpcasaApp, used in the date and search-days URLs.
	 */
	private String catId;
	private String searchDays;
	/**
	 * language and country come from the default locale in onCreate and name the per-locale cache
	 * directory, so en and US give cacheDir/en_US.
	 */
	String language;
	String country;
	/**
	 * Passed unchanged to the listener so the caller can match each result to its request.
	 */
	String loadId;
	private int catFrom;

	/**
	 * Keeps only id and name, and sets count, label, subcategory and subtitle to empty strings.
	 * Any JSON error discards the whole list and returns null, while an empty array gives an empty
	 * list.
	 */
	final ArrayList<Category> parseBasicCategories(String s) {
		ArrayList<Category> categories = null;
		// Drops the text before the first '[', so a reply such as "data = [...]" becomes "[...]".
		// With no '[' at all, the string is left unchanged and the JSONArray constructor throws.
		s = s.replaceAll("[^\\[]*(\\[.*)", "$1");
		categories = new ArrayList<Category>();
		try {
			JSONArray jsonArray = new JSONArray(s);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Category cat = new Category();
				cat.setId(WallpaperUtils.getJsonString(jsonObject, "ID"));
				cat.setItemCount("");
				cat.setName(WallpaperUtils.getJsonString(jsonObject,
						"title"));
				cat.setLabel("");
				cat.setSubcategory("");
				cat.setSubtitle("");
				categories.add(cat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			categories = null;
		}
		return categories;
	}

	/**
	 * Same mapping and failure rules as parseBasicCategories, applied to the color reply.
	 */
	final ArrayList<Category> parseColorCategories(String s) {
		ArrayList<Category> categories = null;
		s = s.replaceAll("[^\\[]*(\\[.*)", "$1");
		categories = new ArrayList<Category>();
		try {
			JSONArray jsonArray = new JSONArray(s);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Category cat = new Category();
				cat.setId(WallpaperUtils.getJsonString(jsonObject, "ID"));
				cat.setItemCount("");
				cat.setName(WallpaperUtils.getJsonString(jsonObject,
						"title"));
				cat.setLabel("");
				cat.setSubcategory("");
				cat.setSubtitle("");
				categories.add(cat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			categories = null;
		}
		return categories;
	}

	/**
	 * Keeps the raw title as the name and copies item_count from the JSON. The label gets the
	 * title rewritten from yyyyMMdd to yyyy-MM-dd, so an eight-digit title gains dashes after the
	 * year and month.
	 */
	final ArrayList<Category> parseDateCategories(String s) {
		ArrayList<Category> categories = null;
		s = s.replaceAll("[^\\[]*(\\[.*)", "$1");
		categories = new ArrayList<Category>();
		// SimpleDateFormat.parse(String) need not consume the whole title, so any text after a
		// leading date is ignored.
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
		try {
			JSONArray jsonArray = new JSONArray(s);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Category cat = new Category();
				cat.setId(WallpaperUtils.getJsonString(jsonObject, "ID"));
				cat.setItemCount(WallpaperUtils.getJsonString(jsonObject,
						"item_count"));
				String title = WallpaperUtils.getJsonString(jsonObject,
						"title");
				cat.setName(title);
				Date d = null;
				try {
					d = sdfSource.parse(title);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// A title that does not parse stays as it is.
				if (d != null)
					title = sdfDestination.format(d);
				cat.setLabel(title);
				cat.setSubcategory("");
				cat.setSubtitle("");
				categories.add(cat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			categories = null;
		}
		return categories;
	}

	/**
	 * Copies every field from the JSON: title2 goes to the label, subcat_titles to the subtitle
	 * and subcats to the subcategory. External, raw and string loads all go through this parser.
	 */
	final ArrayList<Category> parseFullCategories(String s) {
		ArrayList<Category> categories = null;
		s = s.replaceAll("[^\\[]*(\\[.*)", "$1");
		categories = new ArrayList<Category>();
		try {
			JSONArray jsonArray = new JSONArray(s);
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Category cat = new Category();
				cat.setId(WallpaperUtils.getJsonString(jsonObject, "ID"));
				cat.setItemCount(WallpaperUtils.getJsonString(jsonObject,
						"item_count"));
				cat.setName(WallpaperUtils.getJsonString(jsonObject,
						"title"));
				cat.setLabel(WallpaperUtils.getJsonString(jsonObject,
						"title2"));
				cat.setSubtitle(WallpaperUtils.getJsonString(jsonObject,
						"subcat_titles"));
				cat.setSubcategory(WallpaperUtils.getJsonString(jsonObject,
						"subcats"));
				categories.add(cat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			categories = null;
		}
		return categories;
	}

	/**
	 * Bundled fallback data: catId "12" maps to the raw resource named cat_12. Returns null when
	 * resources is still unset or no such resource exists, since getIdentifier returns 0 in that
	 * case.
	 */
	final String loadRawCategories(final String catId) {
		String s = null;
		if (resources != null) {
			int jsonId = resources.getIdentifier("cat_" + catId, "raw",
					context.getPackageName());
			if (jsonId != 0) {
				InputStream inputStream = null;
				try {
					inputStream = resources.openRawResource(jsonId);
					if (inputStream != null) {
						// Read file
						s = readStream(inputStream);
					}
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return s;
	}

	public void setListener(CategoryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context, not the activity, is stored for the background tasks to use.
		resources = activity.getResources();
		context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		catId = WpcasaApp.getInstance(this.getActivity()).rootCatId;
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		country = locale.getCountry();
		// With a retained instance, onCreate does not run again when the activity is recreated, so
		// a load starts once per fragment rather than on every configuration change.
		setRetainInstance(true);
		// An unknown or missing tag starts no task, so the listener is never called.
		if (fragmentTag != null) {
			if (fragmentTag.equals("load_from_string")) {
				StringCategoryTask task = new StringCategoryTask(this);
				// From Honeycomb on, execute runs tasks one at a time on a serial executor, so the
				// thread pool is used to let loads run side by side.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute(jsonString);
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							jsonString);
				}
			} else if (fragmentTag.equals("load_from_external")) {
				ExternalCategoryTask task = new ExternalCategoryTask(this);
				// loadId serves as the category id here. catFrom goes along as text, but the task
				// reads only the first value.
				String[] params = new String[] { loadId, catFrom + "" };
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute(params);
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							params);
				}
			} else if (fragmentTag.equals("load_cat_by_date")) {
				DateCategoryTask task = new DateCategoryTask(this);
				// Uses the root category id, not loadId.
				String url = "http://catalog.example/cat/date?cat_id=%s";
				url = String.format(url, catId);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute(url);
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			} else if (fragmentTag.equals("load_cat_by_color")) {
				ColorCategoryTask task = new ColorCategoryTask(this);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute();
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else if (fragmentTag.equals("load_cat_by_searchdays")) {
				String url = "http://catalog.example/cat/search?cat_id=%s&start_date=%s&last_days=%s&lang=%s";
				Calendar calendar = Calendar.getInstance();
				// Locale.US keeps today's yyyyMMdd date in ASCII digits. lang is the full default
				// locale string, such as en_US.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
				String startDate = format.format(calendar.getTime());
				url = String.format(url, catId, startDate, searchDays, Locale
						.getDefault().toString());
				SearchDaysCategoryTask task = new SearchDaysCategoryTask(this);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute(url);
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			}
		}
	}

	@Override
	public void setArguments(Bundle args) {
		// The bundle must carry fragment_tag, which every factory sets, because both equals calls
		// below dereference it.
		super.setArguments(args);
		fragmentTag = args.getString("fragment_tag");
		loadId = args.getString("load_id");
		if (fragmentTag.equals("load_from_string")) {
			jsonString = args.getString("json_string");
		} else {
			catFrom = args.getInt("get_cat_from");
		}
		if (fragmentTag.equals("load_cat_by_searchdays")) {
			searchDays = args.getString("search_days");
		}
	}
}
