package com.solvelin.wpcasa;

import android.view.View;

/**
 * The back button returns to the grid.
 */
class BackClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	BackClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The activity decides how it returns.
		activity.returnToCaller();
	}
}
