package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Category;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads date categories through a 15-minute cache, then the network, then the stale cache.
 */
final class DateCategoryTask extends
		AsyncTask<String, Void, ArrayList<Category>> {

	final CategoryFragment fragment;

	DateCategoryTask(CategoryFragment fragment) {
		this.fragment = fragment;
	}

	protected ArrayList<Category> loadDateCategories(String url) {
		ArrayList<Category> categories = null;
		File rootDir = new File(fragment.context.getCacheDir() + "/"
				+ fragment.language + "_" + fragment.country);
		String s = null;
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		// Load from caches directory
		s = fragment.readCachedFile(rootDir, "cat_by_date.txt", true, 900000L);
		// If can't load from cache, fallback to site
		if (TextUtils.isEmpty(s)) {
			s = NetworkUtils.downloadString(url);
			// Also if can't load from site, use cached
			if (TextUtils.isEmpty(s)) {
				s = fragment.readCachedFile(rootDir, "cat_by_date.txt", false,
						900000L);
				// Site returned data, cache it
			} else {
				fragment.writeCachedFile(s, rootDir, "cat_by_date.txt");
			}
		}
		// Try to process data when has everything
		if (!TextUtils.isEmpty(s)) {
			// A response of "0" yields no categories
			if (!s.equals("0")) {
				categories = fragment.parseDateCategories(s);
			}
		}
		return categories;
	}

	protected void deliverResult(ArrayList<Category> categories) {
		super.onPostExecute(categories);
		if (fragment.listener != null) {
			fragment.listener.onCategoriesLoaded(fragment.loadId, categories);
		}
		fragment.removeFragmentByTag(fragment.fragmentTag);
	}

	@Override
	protected ArrayList<Category> doInBackground(String... params) {
		// params[0] is the date URL built in CategoryFragment.onCreate.
		return loadDateCategories(params[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<Category> categories) {
		deliverResult(categories);
	}
}
