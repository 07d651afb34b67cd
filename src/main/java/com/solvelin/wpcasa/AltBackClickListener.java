package com.solvelin.wpcasa;

import android.view.View;

/**
 * The lower back button returns to the grid.
 */
class AltBackClickListener implements View.OnClickListener {
	final PreviewActivity activity;

	AltBackClickListener(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.returnToCaller();
	}
}
