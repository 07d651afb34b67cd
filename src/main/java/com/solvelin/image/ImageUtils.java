package com.solvelin.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

public class ImageUtils {

	/** Frees the bitmap the view shows, also when it shows it through a fade-in. */
	public static void recycleImageView(ImageView view) {
		Drawable drawable = view.getDrawable();
		if (drawable instanceof TransitionDrawable) {
			// Layer 1 is the bitmap in the fade that ImageLoader.show builds.
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		}
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// After this, ImageCache.get drops the cache entry that still holds the bitmap.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
