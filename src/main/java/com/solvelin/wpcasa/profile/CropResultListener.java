/*
 * Callback that receives the upright avatar bitmap together with the square region chosen in the
 * crop dialog.
 */
package com.solvelin.wpcasa.profile;

import android.graphics.Bitmap;

public interface CropResultListener {

	public void onCropped(Bitmap bitmap, int left, int top, int width, int height, String imagePath);
	
}
