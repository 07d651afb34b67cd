/*
 * Caches one list row's container, thumbnail, title, timestamp and subtitle views, tied to the
 * CategoryAdapter passed in.
 */
package com.solvelin.wpcasa;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * List出資料的base view holder
 */
class ThumbViewHolder {
	ThumbViewHolder(CategoryAdapter categoryAdapter) {
		owner = categoryAdapter;
	}

	RelativeLayout container;
	ImageView thumb;
	TextView title;
	TextView timestamp;
	TextView subtitle;
	final CategoryAdapter owner;
}
