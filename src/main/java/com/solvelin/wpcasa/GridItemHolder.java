/*
 * Caches one grid cell's icon, title and count views so recycled cells skip lookups.
 */
package com.solvelin.wpcasa;

import android.widget.ImageView;
import android.widget.TextView;

class GridItemHolder {

	final CategoryAdapter adapter;
	
	ImageView icon;

	TextView title;

	TextView count;

	GridItemHolder(CategoryAdapter adapter) {
		this.adapter = adapter;
	}
}
