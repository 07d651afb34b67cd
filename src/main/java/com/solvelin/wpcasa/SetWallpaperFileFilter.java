/*
 * Accepts files whose names begin with "setwallpaper_", whatever the directory.
 */
package com.solvelin.wpcasa;

import java.io.File;
import java.io.FilenameFilter;

class SetWallpaperFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("setwallpaper_");
	}
}
