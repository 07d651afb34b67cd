package com.solvelin.wpcasa.exception;

/**
 * A full-size image that could not be downloaded.
 */
public class PreviewDownloadException extends PreviewException {

	/**
	 * getExceptionName reports this subclass's own name.
	 */
	public PreviewDownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
