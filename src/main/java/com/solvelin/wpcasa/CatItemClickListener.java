package com.solvelin.wpcasa;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solvelin.wpcasa.lib.CatMessage;

/**
 * A row with children (or a fixed root row without a list of its own) opens the next level; any
 * other row opens its grid: popular, bookmarks, a category, a date, a colour, or a search.
 */
class CatItemClickListener implements AdapterView.OnItemClickListener {
	final CatListActivity activity;

	CatItemClickListener(CatListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CatMessage message = activity.catAdapter.getItem(position);
		String children = message.getChildNames();
		// Popular (selected) and bookmark (starred) rows always open a grid. Otherwise a non-empty
		// children list drills down, an empty one opens a grid, and null drills down only from the
		// root level.
		if (!message.isSelected() && !message.isStarred()
				&& (children == null ? activity.navLevel == 1 : !children.equals(""))) {
			activity.currentMessage = message;
			activity.currentCatId = message.getMessageId();
			activity.changeNavLevel(1);
			activity.actionBar.setTitle(message.getTitle());
			activity.drawerToggle.setDrawerIndicatorEnabled(false);
			if (activity.sortMenuItem != null) activity.sortMenuItem.setVisible(true);
			// Old rows are cleared before the next level's load starts.
			activity.catAdapter.clear();
			activity.startCatTask(message.getMessageId(), false, false, message.isByDate(), message.isByColor(),
					message.isBySearch());
		} else if (message.isBySearch()) {
			Intent intent = new Intent(activity, ThumbListActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, message.getTitle());
			// Marks a search started from a list row, not from the search box.
			intent.putExtra("KEY_MSG_FROM_BY_SEARCH_LIST", true);
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(activity, ThumbListActivity.class);
			intent.putExtra("cat_id_selected", message.getMessageId());
			intent.putExtra("cat_name_selected", message.getTitle());
			intent.putExtra("cat_id_parent_selected", activity.currentCatId);
			// The popular row is the whole root category, whose item count is the app's root count.
			intent.putExtra("cat_counter_selected", message.isSelected() && message.getMessageId().equals(
					activity.defaults.rootCatId) ? activity.defaults.rootItemCount : message.getItemCount());
			// Sort mode: 5 for bookmarks, 2 for popular, 0 for everything else.
			intent.putExtra("cat_sort_mode", message.isStarred() ? 5 : message.isSelected() ? 2 : 0);
			if (message.isByDate()) intent.putExtra("cat_sort_date", message.getTitle());
			if (message.isByColor()) {
				intent.putExtra("cat_by_color_id", message.getMessageId());
				intent.putExtra("cat_by_color_code", message.getTitle());
			}
			activity.startActivity(intent);
		}
	}
}
