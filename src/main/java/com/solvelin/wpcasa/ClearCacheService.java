package com.solvelin.wpcasa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Deletes the files left by setting a wallpaper (SetWallpaperFileFilter) from the app's download
 * folder. WpcasaActivity starts it when it is created and, with the action
 * com.solvelin.wpcasa.ClearOriginal, when the user comes back to it.
 */
public class ClearCacheService extends IntentService {

	public ClearCacheService() {
		super("ClearCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The app's download folder on external storage.
		File dir = new File(Environment.getExternalStorageDirectory() + "/"
				+ WpcasaApp.getInstance(this).storageFolderName + "/download/");
		// Null when the folder is missing, in which case nothing is deleted.
		File[] files = dir.listFiles(new SetWallpaperFileFilter());
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
