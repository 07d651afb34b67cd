package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Category;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads color categories from a cache that stays fresh for 48 hours, falling back to the network
 * and then to a stale cache.
 */
final class ColorCategoryTask extends AsyncTask<Void, Void, ArrayList<Category>> {

	final CategoryFragment fragment;

	ColorCategoryTask(CategoryFragment fragment) {
		this.fragment = fragment;
	}

	protected ArrayList<Category> loadColorCategories(Void... params) {
		ArrayList<Category> categories = null;
		// The cache directory is per locale, for example <cache>/en_US, so a language change does
		// not reuse cached titles.
		File rootDir = new File(fragment.context.getCacheDir() + "/"
				+ fragment.language + "_" + fragment.country);
		String s = null;
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		// Load from caches directory
		s = fragment.readCachedFile(rootDir, "cat_by_color.txt", true,
				172800000L);
		// If can't load from cache, fallback to site
		if (TextUtils.isEmpty(s)) {
			s = NetworkUtils
					.downloadString("http://catalog.example/cat/color");
			// Also if can't load from site, use cached
			if (TextUtils.isEmpty(s)) {
				// Stale cache is accepted only when the download fails.
				s = fragment.readCachedFile(rootDir, "cat_by_color.txt", false,
						172800000L);
				// Site returned data, cache it
			} else {
				fragment.writeCachedFile(s, rootDir, "cat_by_color.txt");
			}
		}
		// Try to process data when has everything
		if (!TextUtils.isEmpty(s)) {
			// A response of "0" yields no categories
			if (!s.equals("0")) {
				categories = fragment.parseColorCategories(s);
			}
		}
		return categories;
	}

	protected void deliverResult(ArrayList<Category> categories) {
		// Delivers on the UI thread, then removes this fragment so it does not linger while
		// retained.
		super.onPostExecute(categories);
		if (fragment.listener != null) {
			fragment.listener.onCategoriesLoaded(fragment.loadId, categories);
		}
		fragment.removeFragmentByTag(fragment.fragmentTag);
	}

	@Override
	protected ArrayList<Category> doInBackground(Void... params) {
		return loadColorCategories(params);
	}

	@Override
	protected void onPostExecute(ArrayList<Category> categories) {
		deliverResult(categories);
	}
	
}
