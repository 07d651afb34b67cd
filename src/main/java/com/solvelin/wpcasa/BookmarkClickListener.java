package com.solvelin.wpcasa;

import android.view.View;

import com.solvelin.lib.util.DateUtils;

/**
 * Adds or removes the wallpaper from the member's bookmarks; logged out, it asks for the login.
 */
class BookmarkClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	BookmarkClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Needs login state 1 and a logged-in member; anything else opens the login dialog.
		if (activity.getLoginState() != 1 || !activity.isLoggedIn()) {
			activity.showLoginDialog();
			return;
		}
		boolean saved = activity.bookmarks.isSaved(activity.userId, activity.wallpaperId);
		// Flips the saved state: 0 removes a saved bookmark, 1 adds a new one.
		activity.bookmarks.saveBookmark(activity.userId, activity.wallpaperId, saved ? 0 : 1,
				DateUtils.formatTimeAgo(activity.timeOffset, "GMT+8"));
		// The icon shows the new state.
		activity.flagButton.setImageResource(saved ? R.drawable.barbtn_bookmark : R.drawable.ic_bookmarkb);
	}
}
