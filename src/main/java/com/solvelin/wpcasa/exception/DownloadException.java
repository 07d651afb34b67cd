package com.solvelin.wpcasa.exception;

import com.solvelin.wpcasa.WpcasaApp;

/**
 * A failed download; reports itself through the app as soon as it is made.
 */
public class DownloadException extends Exception {

	public DownloadException(String message, WpcasaApp app) {
		this(message, null, app);
	}

	public DownloadException(String message, Throwable cause, WpcasaApp app) {
		super(message, cause);
		// Reporting happens in the constructor, so creating one reports it, whether or not it is
		// thrown.
		app.reportError(getClass().getSimpleName() + ", " + message
				+ (cause != null ? ", " + cause : ""));
	}
}
