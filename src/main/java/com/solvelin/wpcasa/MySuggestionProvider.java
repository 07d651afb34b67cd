package com.solvelin.wpcasa;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions for the action bar's search box (res/xml/searchable.xml).
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Must equal the authority declared for this provider in the manifest.
	 */
	public static final String authority = "com.solvelin.wpcasa.MySuggestionProvider";
	public static final int databaseMode = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
		setupSuggestions(authority, databaseMode);
	}
}
