package com.solvelin.wpcasa;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Handler;

import com.solvelin.wpcasa.util.WallpaperSizes;

/**
 * Sets the wallpaper at the size that fits the screen best, then tells the handler (what 1 done,
 * 0 failed).
 */
class SetWallpaperThread extends Thread {
	final PreviewActivity activity;
	final Handler handler;
	String wallpaperId;

	SetWallpaperThread(PreviewActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void setWallpaperId(String wallpaperId) {
		this.wallpaperId = wallpaperId;
	}

	@Override
	public void run() {
		try {
			// Asks for twice the screen width. For example, a 720x1280 display asks for the size
			// that best fits 1440x1280.
			Bitmap bitmap = activity.loadPreviewBitmap(WallpaperSizes.getDefaultSize(
					activity.display.getWidth() * 2, activity.display.getHeight()));
			WallpaperManager.getInstance(activity).setBitmap(bitmap);
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether loading or setting, reports 0.
			handler.sendEmptyMessage(0);
		}
	}
}
