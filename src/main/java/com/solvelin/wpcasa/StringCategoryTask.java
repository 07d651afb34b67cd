/*
 * Parses JSON text the caller already supplied, on a background thread, using parseFullCategories.
 * It reports the list, or null on a JSON error, to the listener and then removes the fragment.
 */
package com.solvelin.wpcasa;

import android.os.AsyncTask;

import com.solvelin.wpcasa.util.Category;

import java.util.ArrayList;

final class StringCategoryTask extends
		AsyncTask<String, Void, ArrayList<Category>> {

	final CategoryFragment fragment;

	StringCategoryTask(CategoryFragment fragment) {
		this.fragment = fragment;
	}

	protected ArrayList<Category> loadStringCategories(String... params) {
		// No network or cache is involved. The text goes straight to the parser, which drops any
		// prefix before the first '['.
		return fragment.parseFullCategories(params[0]);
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
		return loadStringCategories(params);
	}

	@Override
	protected void onPostExecute(ArrayList<Category> categories) {
		deliverResult(categories);
	}
}
