package com.solvelin.image;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

public class MemoryUtils {

	/** The app's memory class in MB. */
	public static int getMemoryClass(Context context) {
		// The per-app memory budget in megabytes that ActivityManager reports.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** The app's cache folder on external storage, or null when there is none. */
	public static File getCacheDir(Context context) {
		// ImageCache falls back to the internal cache folder when this is null.
		return context.getExternalCacheDir();
	}

	/** Bytes of all files under dir. */
	public static long directorySize(File dir) {
		long size = 0;
		// listFiles gives null for a missing folder or a plain file, which counts as 0 bytes.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are added up recursively.
				size += file.isDirectory() ? directorySize(file) : file.length();
			}
		}
		return size;
	}
}
