package com.solvelin.wpcasa.bookmark;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The preview's pager; it keeps the zoom view of the page the adapter made primary.
 */
public class ImageViewPager extends ViewPager {
	/**
	 * Set from outside rather than found among the pager's children, and null until the first
	 * setZoomImageView call.
	 */
	private ZoomImageView zoomImageView;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZoomImageView(ZoomImageView view) {
		zoomImageView = view;
	}

	/**
	 * Returns whatever was last set, which may be null.
	 */
	public ZoomImageView getCurrentZoomImage() {
		return zoomImageView;
	}
}
