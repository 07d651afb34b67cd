package com.solvelin.wpcasa.util;

/**
 * A feed could be neither downloaded nor read from its cache.
 */
public class FeedConnectionException extends Exception {
	/**
	 * The message is the URL of the feed that failed.
	 */
	public FeedConnectionException(String url) {
		super(url);
	}
}
