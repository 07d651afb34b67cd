package com.solvelin.wpcasa.lib;

/**
 * An image whose size (in kilobytes) reaches the preview's limit; nothing of it was read.
 */
public class ImageTooLargeException extends Exception {
	public ImageTooLargeException(int contentLength) {
		// The message is the size with a KB suffix; 2048 gives "2048KB".
		super(contentLength + "KB");
	}
}
