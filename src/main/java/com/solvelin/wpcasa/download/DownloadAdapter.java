/*
 * Backs the downloads grid with the activity's files list, read afresh on every call, so grid
 * positions follow that list's newest-first order. Each cell is a square a third of the screen
 * wide, with its bitmap decoded subsampled to about that size.
 */
package com.solvelin.wpcasa.download;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One square cell per downloaded file, decoded at about the cell's size.
 */
class DownloadAdapter extends BaseAdapter {

	final MyDownloadActivity activity;

	DownloadAdapter(MyDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.files.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int size = activity.getResources().getDisplayMetrics().widthPixels / 3;
		ImageView view = (ImageView) convertView;
		// Only new views need the square layout and crop; recycled ones keep theirs.
		if (view == null) {
			view = new ImageView(activity);
			view.setLayoutParams(new AbsListView.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		String path = activity.files.get(position).getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image bounds, so the sample size can be chosen before any
		// pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Example: on a 1080-pixel-wide screen the cell is 360, so a 1920x1080 image gets 1080 /
		// 360 = 3; a file that is not an image reports -1 and is floored to 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		view.setImageBitmap(BitmapFactory.decodeFile(path, options));
		return view;
	}
}
