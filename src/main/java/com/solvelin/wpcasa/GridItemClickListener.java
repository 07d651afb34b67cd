package com.solvelin.wpcasa;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * A tapped thumbnail dims and opens the preview at its place in its page, with what the preview
 * needs to load that page and its neighbours.
 */
class GridItemClickListener implements AdapterView.OnItemClickListener {
	final ThumbListActivity activity;

	GridItemClickListener(ThumbListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.previewImage = (ImageView) view;
		// The int setAlpha takes 0 to 255, so 100 leaves the tapped thumbnail about 39% opaque.
		activity.previewImage.setAlpha(100);
		// Grid position to page: with a page size of 15, position 37 lies in the third loaded page
		// (index 2), at offset 7, which is the position sent below.
		int page = (Integer) activity.getLoadedPages().get(position / activity.getPageSize());
		String url = new PageLoadTask(activity, page).url();
		Intent intent = new Intent();
		intent.setClassName(activity, activity.previewActivityClass);
		intent.putExtra("KEY_MSG_POSITION", position % activity.getPageSize());
		intent.putExtra("KEY_MSG_OBJECT", activity.thumbDownloader);
		intent.putExtra("KEY_MSG_RSS_PATH", url);
		intent.putExtra("KEY_MSG_RSS_PATH_BACKUP", url);
		intent.putExtra("KEY_MSG_PAGE_CURSOR", page);
		intent.putExtra("KEY_MSG_CAT_ID", activity.categoryId);
		intent.putExtra("KEY_MSG_SORT_BY_MODE", activity.sortMode);
		intent.putExtra("KEY_MSG_CAT_LOCALE", activity.locale);
		intent.putExtra("KEY_MSG_TOTAL_PAGE", activity.totalPages);
		intent.putExtra("KEY_MSG_SEARCH_QUERIES", activity.searchQuery);
		intent.putExtra("KEY_MSG_SEARCH_MODE", activity.searchMode);
		intent.putExtra("KEY_MSG_PREVIEW_MODE", activity.previewMode);
		intent.putExtra("KEY_MSG_SORT_DATE", activity.sortDate);
		intent.putExtra("KEY_MSG_BY_COLOR_ID", activity.colorId);
		activity.startActivityForResult(intent, 3);
	}
}
