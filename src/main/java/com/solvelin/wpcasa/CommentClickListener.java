/*
 * Each click, from any view, goes straight to the activity's toggleComment.
 */
package com.solvelin.wpcasa;

import android.view.View;

/**
 * Opens or closes the comment panel.
 */
class CommentClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	CommentClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleComment();
	}
}
