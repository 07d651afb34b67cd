package com.solvelin.wpcasa.exception;

/**
 * A downloaded image that could not be decoded.
 */
public class PreviewDecodeException extends PreviewException {

	/**
	 * getExceptionName reports this subclass's own name.
	 */
	public PreviewDecodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
