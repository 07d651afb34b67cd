/*
 * Runs when a CatListLoader finishes, which arrives as msg.obj: it hides the progress views, makes
 * sure the list has an adapter, then hands displayedMessages to updateAdapter.
 */
package com.solvelin.wpcasa;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solvelin.wpcasa.lib.CatMessage;

import java.util.ArrayList;

/**
 * Shows the list a CatListLoader has loaded; a root list is kept as the root and its children are
 * fetched ahead.
 */
class CatListHandler extends Handler {
	final CatListActivity activity;

	CatListHandler(CatListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		CatListLoader loader = (CatListLoader) msg.obj;
		activity.progressBar.setVisibility(View.GONE);
		activity.progressText.setVisibility(View.GONE);
		// Built on the first result, with an empty list that updateAdapter fills.
		if (activity.catAdapter == null) {
			activity.catAdapter = new CatAdapter(activity, R.layout.cat_list_item, new ArrayList<CatMessage>());
			activity.catList.setAdapter(activity.catAdapter);
		}
		// Only the plain root list at level 1 becomes rootMessages and starts the child prefetch;
		// date, colour and search lists under the root id do not.
		if (activity.navLevel == 1 && loader.catId.equals(activity.defaults.rootCatId) && !loader.byDate
				&& !loader.byColor && !loader.bySearch) {
			activity.rootMessages = activity.displayedMessages;
			activity.prefetchChildCats(loader.refresh, null, false, false, false);
		}
		activity.updateAdapter(activity.displayedMessages, false);
	}
}
