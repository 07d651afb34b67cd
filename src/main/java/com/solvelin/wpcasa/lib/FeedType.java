package com.solvelin.wpcasa.lib;

/**
 * The kind of feed a loader reads: a wallpaper list or a category list.
 */
public enum FeedType {
	/**
	 * The first constant is the wallpaper list and the second the category list.
	 */
	ANDROID_SAX, ANDROID_SAX_CAT
}
