/*
 * View holder stored as each grid cell's tag, so the cell's image view is looked up only once.
 */
package com.solvelin.wpcasa.profile;

import android.widget.ImageView;

class GridItemHolder{
	
	final ProfileGridAdapter adapter;	
	ImageView imageView;
	
	GridItemHolder(ProfileGridAdapter a){
		adapter = a;
	}
	
}
