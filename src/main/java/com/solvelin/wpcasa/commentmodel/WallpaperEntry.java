package com.solvelin.wpcasa.commentmodel;

import com.solvelin.wpcasa.bookmarkutils.ThumbItem;

/**
 * A grid item that also knows the wallpaper's size and the size of its preview image.
 */
public class WallpaperEntry extends ThumbItem {
	private int width;
	private int height;
	/**
	 * The preview frame resolveSize gave for this screen, kept apart from the wallpaper's own
	 * width and height.
	 */
	private int thumbWidth;
	private int thumbHeight;

	public WallpaperEntry(String id, String thumbPath, String fullPath, int width, int height,
			int thumbWidth, int thumbHeight) {
		super(id, thumbPath, fullPath);
		this.width = width;
		this.height = height;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}
}
