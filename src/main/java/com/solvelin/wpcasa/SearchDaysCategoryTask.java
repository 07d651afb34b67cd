/*
 * Downloads categories for a search URL with no caching and parses them into id and name only. An
 * empty body, a body of exactly "0", or unparsable JSON delivers null to the listener, and the
 * fragment then removes itself.
 */
package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.Category;

import java.util.ArrayList;

final class SearchDaysCategoryTask extends
		AsyncTask<String, Void, ArrayList<Category>> {

	final CategoryFragment fragment;

	SearchDaysCategoryTask(CategoryFragment fragment) {
		this.fragment = fragment;
	}

	protected ArrayList<Category> loadSearchDaysCategories(String url) {
		ArrayList<Category> categories = null;
		String s = NetworkUtils.downloadString(url);
		// A reply of exactly "0" is caught here, so it yields null without reaching the parser.
		if ((!TextUtils.isEmpty(s)) && (!s.equals("0"))) {
			categories = fragment.parseBasicCategories(s);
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
		return loadSearchDaysCategories(params[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<Category> categories) {
		deliverResult(categories);
	}
}
