package com.solvelin.wpcasa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the preview to a file and offers it, with the wallpaper's title and link, to the apps
 * that share.
 */
class ShareThread extends Thread {
	final PreviewActivity activity;
	final Bitmap bitmap;
	final String userId;
	final WallpaperMessage message;

	ShareThread(PreviewActivity activity, Bitmap bitmap, String userId, WallpaperMessage message) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.userId = userId;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			// The file is named by the parent id, so sharing the same wallpaper again overwrites
			// one file rather than adding another.
			File file = new File(MemoryUtils.getCacheDir(activity), "share_" + message.getParentId() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 90 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Closed before the chooser opens, so the receiving app reads a complete file.
			out.close();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.putExtra(Intent.EXTRA_SUBJECT, message.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, message.getTitle() + "\n"
					+ "http://www.imagegallery.example/wallpapers/show/" + message.getParentId());
			activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.menu_share)));
		} catch (Exception e) {
			// Failures are only logged: no chooser opens and the user is not told.
			e.printStackTrace();
		}
	}
}
