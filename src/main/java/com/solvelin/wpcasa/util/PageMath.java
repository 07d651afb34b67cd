package com.solvelin.wpcasa.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * Page picking and text and image helpers of the old grid and preview.
 */
public final class PageMath {

	private PageMath() {
	}

	/**
	 * A random page from 1 to totalPages that is not in loadedPages while any such page is left.
	 */
	public static int randomPage(int totalPages, List loadedPages) {
		Random random = new Random();
		int page = 1;
		if (totalPages > 0) {
			// There are at most 2 × totalPages tries. When every page is loaded, the last pick is
			// returned even though it is loaded. A totalPages of 0 or less gives 1.
			for (int i = 0; i < totalPages * 2; i++) {
				page = random.nextInt(totalPages) + 1;
				// page autoboxes to Integer, so only Integer entries in loadedPages ever match.
				if (!loadedPages.contains(page)) {
					break;
				}
			}
		}
		return page;
	}

	/** Text from the feed with its HTML entities and tags resolved. */
	public static String formatText(String text) {
		return text == null ? "" : Html.fromHtml(text).toString();
	}

	public static Bitmap decodeBitmap(InputStream stream) {
		return BitmapFactory.decodeStream(stream);
	}
}
