/*
 * Receives each failed load and its URL from ImageLoader.
 */
package com.solvelin.image;

import com.solvelin.wpcasa.exception.PreviewException;

public interface ImageLoadListener {
	void onPreviewError(PreviewException e, String url);
}
