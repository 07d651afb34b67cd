/*
 * Resolves a local file for an image on a background thread. When external storage is mounted, it
 * returns an existing file named from the id in the given folder, or downloads it there if there
 * is free cache space. The path, or null, goes to the owning TaskFragment's download callback
 * under the fragment's tag. The fragment is removed on completion and on cancellation.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.AsyncTask;
import android.os.Environment;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.io.File;

/**
 * 
 * 이미지 파일 다운로드를 담당하는 AsyncTask 클래스
 * 
 */
class ImageDownloadTask extends AsyncTask<String, Void, String> {
	final TaskFragment fragment;

	ImageDownloadTask(TaskFragment fragment) {
		this.fragment = fragment;
	}

	protected String findOrDownloadImage(String... params) {
		File file;
		// The params order is image URL, id, then target folder.
		String imageUrl = params[0];
		String _id = params[1];
		String downloadPath = params[2];

		// For example, id "123" gives "las_123.jpg", so each id maps to one cached file.
		String uniqueImageName = "las_" + _id + ".jpg";
		String uniqueImagePath = null;
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other state returns null.
		if (Environment.getExternalStorageState().equals("mounted")) {
			File cacheDir = new File(downloadPath);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			file = new File(downloadPath, uniqueImageName);
			if (file.exists()) {
				uniqueImagePath = file.getPath();
				return uniqueImagePath;
			} else {
				// Without free space the path stays null, which the crop dialog treats as a
				// storage failure.
				if (WallpaperUtils.hasFreeCacheSpace(downloadPath)) {
					file = new File(downloadPath, uniqueImageName);
					if (!file.exists()) {
						file = NetworkUtils.downloadFile(downloadPath,
								uniqueImageName, imageUrl);
					}
					// A failed download returns null so the caller can report the failure.
					if (file == null) {
						return null;
					}
					uniqueImagePath = file.getPath();
				}
			}
		}
		return uniqueImagePath;
	}

	protected void handleResult(String result) {
		if (fragment.downloadCallback != null) {
			fragment.downloadCallback.onDownloadResult(fragment.tag, result);
		}
		fragment.removeFragmentByTag(fragment.getFragmentManager(),
				fragment.tag);
	}

	@Override
	protected String doInBackground(String... params) {
		return findOrDownloadImage(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		fragment.removeFragmentByTag(fragment.getFragmentManager(),
				fragment.tag);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
}
