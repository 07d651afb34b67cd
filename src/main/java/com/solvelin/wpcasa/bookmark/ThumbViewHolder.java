package com.solvelin.wpcasa.bookmark;

import android.widget.CheckBox;
import android.widget.ImageView;

/**
 * ViewHolder allows to avoid re-looking up view references. It is a
 * requirement to implement ListView efficiently.
 * 
 */
class ThumbViewHolder {
	final ThumbAdapter adapter;
	ImageView thumbnail;
	CheckBox checkBox;

	/**
	 * Holds the adapter only. The child views are filled in by getView.
	 */
	ThumbViewHolder(ThumbAdapter adapter) {
		this.adapter = adapter;		
	}		
}
