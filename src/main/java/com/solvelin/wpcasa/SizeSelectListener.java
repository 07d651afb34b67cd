package com.solvelin.wpcasa;

import android.content.DialogInterface;

/**
 * Downloads the picked size; each label starts with its width x height.
 */
class SizeSelectListener implements DialogInterface.OnClickListener {
	final PreviewActivity activity;
	final String[] labels;

	SizeSelectListener(PreviewActivity activity, String[] labels) {
		this.activity = activity;
		this.labels = labels;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A label such as "1920x1080 (HD)" gives {1920, 1080}. (?s) lets .* run past line breaks
		// in the label.
		String[] size = labels[which].replaceAll("^(\\d+)x(\\d+)(?s).*", "$1 $2").split(" ");
		activity.startDownload(new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]) });
	}
}
