/*
 * Loads a category's full list for the current locale from the first source that has data: a cache
 * file under an hour old, a download, any older cached copy, then a raw resource bundled in the
 * app. The text is parsed with parseFullCategories. The result, null if every source is empty or
 * parsing fails, goes to the listener on the UI thread before the fragment removes itself.
 */
package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Category;

import java.io.File;
import java.util.ArrayList;

final class ExternalCategoryTask extends
		AsyncTask<String, Void, ArrayList<Category>> {

	final CategoryFragment fragment;

	ExternalCategoryTask(CategoryFragment fragment) {
		this.fragment = fragment;
	}

	private File cacheDir;
	private String cacheName;

	private String loadCachedOrRemote(final String catId, final File rootDir,
			final String fileName) {
		// 1 * 60 * 60 * 1000 ms is one hour, and each successful download rewrites the file, which
		// starts that hour again.
		String result = fragment.readCachedFile(rootDir, fileName, true,
				1 * 60 * 60 * 1000L);
		if (TextUtils.isEmpty(result)) {
			result = NetworkUtils.downloadString(String.format(
					"http://catalog.example/cat/?id=%s&lang=%s",
					catId, fragment.language + "_" + fragment.country));
			if (TextUtils.isEmpty(result)) {
				result = fragment.readCachedFile(rootDir, fileName, false,
						1 * 60 * 60 * 1000L);
			} else {
				fragment.writeCachedFile(result, rootDir, fileName);
			}
		}
		return result;
	}

	protected ArrayList<Category> loadCategories(String... params) {
		ArrayList<Category> categories = null;
		final String catId = params[0];
		// For id 7 and locale en_US, the cache file is cacheDir/en_US/cat_7.txt.
		cacheName = "cat_" + catId + ".txt";
		cacheDir = new File(fragment.context.getCacheDir().toString() + "/"
				+ fragment.language + "_" + fragment.country);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		String result = null;
		// Load from cache or remote server
		if (TextUtils.isEmpty(result)) {
			result = loadCachedOrRemote(catId, cacheDir, cacheName);
		}
		// If can't load from site, load from raw
		if (TextUtils.isEmpty(result)) {
			// Reached when there is no fresh cache, no download and no older cached copy.
			result = fragment.loadRawCategories(catId);
		}
		// Finally, try to parse data when has everything
		if (!TextUtils.isEmpty(result)) {
			categories = fragment.parseFullCategories(result);
		}
		return categories;
	}

	/**
	 * Runs on the UI thread. The listener is skipped when unset, but the fragment is removed
	 * either way.
	 */
	protected void deliverResult(ArrayList<Category> categories) {
		super.onPostExecute(categories);
		if (fragment.listener != null) {
			fragment.listener.onCategoriesLoaded(fragment.loadId, categories);
		}
		fragment.removeFragmentByTag(fragment.fragmentTag);
	}

	@Override
	protected ArrayList<Category> doInBackground(String... params) {
		return loadCategories(params);
	}

	@Override
	protected void onPostExecute(ArrayList<Category> categories) {
		deliverResult(categories);
	}
}
