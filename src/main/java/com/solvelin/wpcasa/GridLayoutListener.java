/*
 * Sizes grid thumbnails after layout by splitting the grid's inner width, less 8 dp gaps, among
 * the columns, with a 4:3 height. The work runs only while the adapter's columns is 0, and setting
 * columns stops later layouts from resizing. For example, 1080 px wide, no padding, density 3 and
 * 2 columns give (1080 - 24) / 2 = 528 wide and 396 high.
 */
package com.solvelin.wpcasa;

import android.view.ViewTreeObserver;

class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	GridLayoutListener(CollectionFragment collectionFragment, int columns) {
		fragment = collectionFragment;
		this.columns = columns;
	}

	@Override
	public void onGlobalLayout() {
		int adapterColumns = fragment.adapter.getColumns();
		if(adapterColumns == 0){
			float density = fragment.getResources().getDisplayMetrics().density;
			int pSpace = (int)(density * 8);
			int calSpacing = (pSpace * (columns - 1));
			int thumbWidth = (int)((float)(fragment.gridView.getWidth() - 
					fragment.gridView.getPaddingLeft() - fragment.gridView.getPaddingRight() - 
					calSpacing) / columns);
			int thumbHeight = (int) (thumbWidth * 0.750f);
			if(fragment.imageLoader != null)
				fragment.imageLoader.setImageSize(thumbWidth, thumbHeight);
			if(fragment.adapter != null)
				fragment.adapter.setThumbHeight(thumbHeight);
			fragment.adapter.setColumns(columns);
		}
	}
	
	final CollectionFragment fragment;
	private final int columns;
}
