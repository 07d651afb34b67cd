package com.solvelin.wpcasa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.lib.WallpaperMessage;

/**
 * The old grid's thumbnails, loaded through the image loader (cached under cacheDir) from each
 * wallpaper's thumbnail path.
 */
class ThumbAdapter extends ArrayAdapter<WallpaperMessage> {
	final WallpaperDataManager dataManager;
	final ImageLoader imageLoader;
	final int thumbSize;

	ThumbAdapter(Activity activity, String cacheDir, int thumbSize, GoogleAnalyticsTracker tracker, boolean selectable) {
		super(activity, 0);
		this.thumbSize = thumbSize;
		// Each item's thumbnail path comes from the data manager for the app's root category.
		dataManager = WallpaperDataManager.getOrCreateInstance(activity, WpcasaApp.getInstance(activity).rootCatId);
		imageLoader = new ImageLoader(activity);
		imageLoader.setImageCache(ImageCacheFactory.create(activity, new ImageCacheConfig(cacheDir, 5227520)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(getContext());
			// The column count is thumbSize's magnitude, and max(1, ...) avoids dividing by zero.
			// Example: a 720 px grid with -3 gives cells 240 px wide and 360 px tall.
			int side = parent.getWidth() / Math.max(1, Math.abs(thumbSize));
			imageView.setLayoutParams(new AbsListView.LayoutParams(side, thumbSize < 0 ? side * 3 / 2 : side));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundResource(R.color.thumb_placeholder);
		}
		imageLoader.loadImage(dataManager.getThumbnailPath(1, getItem(position)), imageView);
		return imageView;
	}
}
