package com.solvelin.wpcasa.exception;

import com.solvelin.wpcasa.WpcasaApp;

/**
 * A failed upload; reports itself through the app as soon as it is made.
 */
public class UploadException extends Exception {

	public UploadException(String message, WpcasaApp app) {
		this(message, null, app);
	}

	public UploadException(String message, Throwable cause, WpcasaApp app) {
		super(message, cause);
		// Reporting happens in the constructor, so creating one reports it, whether or not it is
		// thrown.
		app.reportError(getClass().getSimpleName() + ", " + message
				+ (cause != null ? ", " + cause : ""));
	}
}
