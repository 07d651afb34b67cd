package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Thumb size dialog by position: 0 big (2 columns), 1 small (3), 2 portrait (-3); the grid
 * reloads at the new size.
 */
class ThumbSizeSelectListener implements DialogInterface.OnClickListener {
	/**
	 * Indexed by dialog position, like LABELS, so both must keep the same length and order. A
	 * negative size means portrait cells.
	 */
	static final int[] SIZES = { 2, 3, -3 };
	static final int[] LABELS = { R.string.button_thumbsize_big, R.string.button_thumbsize_small,
			R.string.button_thumbsize_portrait };
	final ThumbListActivity activity;

	ThumbSizeSelectListener(ThumbListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applyThumbSize(SIZES[which]);
		activity.thumbSizeMenuItem.setTitle(LABELS[which]);
		activity.reload(false);
	}
}
