/*
 * Holds one grid cell's thumbnail, title and publish-time views so recycled cells skip view
 * lookups.
 */
package com.solvelin.wpcasa;

import android.widget.ImageView;
import android.widget.TextView;

class CollectionItemHolder {

	CollectionItemHolder(CollectionAdapter collectionAdapter) {
		owner = collectionAdapter;
	}

	ImageView thumb;
	TextView title;
	TextView pubTime;
	final CollectionAdapter owner;
}
