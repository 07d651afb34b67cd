/*
 * Callback the grid uses to ask its host for a page of thumbnails.
 */
package com.solvelin.wpcasa.bookmark;

public interface PageLoader {
	void onPageNeeded(int page);
	void loadPageData(int page, int category, String searchText);
}
