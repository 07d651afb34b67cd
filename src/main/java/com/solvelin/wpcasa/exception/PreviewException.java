package com.solvelin.wpcasa.exception;

/**
 * An image that could not be shown; the image loader hands it to its listener with the URL.
 */
public class PreviewException extends Exception {

	public PreviewException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Uses the runtime class, so each subclass reports its own simple name.
	 */
	public String getExceptionName() {
		return getClass().getSimpleName();
	}
}
