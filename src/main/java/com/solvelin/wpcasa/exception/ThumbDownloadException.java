package com.solvelin.wpcasa.exception;

/**
 * A thumbnail that could not be downloaded.
 */
public class ThumbDownloadException extends PreviewException {

	/**
	 * getExceptionName reports this subclass's own name.
	 */
	public ThumbDownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
