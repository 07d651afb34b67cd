package com.solvelin.wpcasa.callback.comment.parser;

import android.content.Context;

/**
 * Turns a downloaded response into the data a FormatTask hands to its ProgressCallback. Parsers are
 * made by FormatTask through their no-argument constructor.
 */
public interface ResponseParser<T> {
	/**
	 * Implementations need a public no-argument constructor and may return null when the response
	 * is unusable.
	 */
	public T parse(Context context, String rootCatId, String response);
}
