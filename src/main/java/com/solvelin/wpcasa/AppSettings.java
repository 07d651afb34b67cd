/*
 * Holds app-wide settings as mutable statics (source id, supported locale codes, provider content
 * URI, size and download limits) plus two helpers that read user preferences. One maps the stored
 * gender string to 0, 1 or 2. The other builds a comma-separated list of category ids to leave out
 * of searches.
 */
package com.solvelin.wpcasa;

import android.content.SharedPreferences;

public final class AppSettings {
	public static String sourceId = "1";

	/** 支援的語系代號*/
	public static final String[] localeCodes = new String[]{
		"en_US", "zh_TW", "zh_HK", "zh_CN", "ko_KR",
		"ja_JP", "ru_RU", "de_DE", "es_ES", "es_US",
		"fr_FR", "it_IT"
	};

	/** provider的content URI*/
	public static String contentUri = "content://" + AppConfig.bookmarkProviderAuthority + "/";
	
	public static int cacheSizeBytes = 102400;
	public static int mediumSize = 3048;
	public static int largeSize = 4572;
	public static int xLargeSize = 5520;
	public static int smallSize = 3280;
	public static int tabletSize = 4380;
	public static int maxSize = 6380;

	/** Download and set-wallpaper limits: file sizes in KB (an item's entry file size), widths in pixels. */
	public static int smallFileSizeLimit = 2048;
	public static int mediumFileSizeLimit = 3072;
	public static int largeFileSizeLimit = 5120;
	public static int smallWidthLimit = 1920;
	public static int mediumWidthLimit = 2560;
	public static int largeWidthLimit = 4096;
	public static int maxDownloadTasks = 3;
	
	public static int sampleSize = 2;
	
	/**
	 * @return 設定的性別
	 */
	public static int getGender(SharedPreferences prefs) {
		// The preference is stored as a string, and any value other than "1" or "2", including the
		// default "0", maps to 0.
		String gender = prefs.getString("Gender", "0");
		int iGender;
		if(gender.equals("1"))
			iGender = 1;
		else if(gender.equals("2"))
			iGender = 2;
		else
			iGender = 0;
		return iGender;
	}

	public static String getContentUri() {
		return contentUri;
	}

	/**
	 * contentUri is a public static, so this change is seen by every reader in the process.
	 */
	public static void setContentUri(String contentUri) {
		AppSettings.contentUri = contentUri;
	}
	
	/**
	 * Returns an empty string when prefs is null or all three categories are included; otherwise
	 * it returns the excluded ids joined by commas.
	 */
	public static String getSearchExcludes(SharedPreferences prefs) {
		String excludeIds ="";
		if(prefs != null) {
			boolean includeAnime = prefs.getBoolean("search_include_anime", true);
			boolean includeCars = prefs.getBoolean("search_include_cars", true);
			boolean includeFemale = prefs.getBoolean("search_include_female", true);
			if(!includeAnime)
				excludeIds += "352,";
			if(!includeCars)
				excludeIds += "2914,";
			if(!includeFemale)
				excludeIds += "382,";
			// Drops the trailing comma; e.g. with anime and female excluded, "352,382," becomes
			// "352,382".
			if(!excludeIds.equals("")) {
				excludeIds = excludeIds.substring(0, excludeIds.length() - 1);
			}
		}
		return excludeIds;
	}
}
