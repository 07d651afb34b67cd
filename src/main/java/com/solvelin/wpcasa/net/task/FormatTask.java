package com.solvelin.wpcasa.net.task;

import android.content.Context;
import android.os.AsyncTask;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.wpcasa.callback.ProgressCallback;
import com.solvelin.wpcasa.callback.comment.parser.ResponseParser;

import java.util.Arrays;

/**
 * Formats a URL from execute(format, args...), downloads it, parses the response with a new
 * instance of the parser class and hands the result to the listener with the page (the first
 * argument) and the type the task was built with. A failed download gives null data.
 */
public class FormatTask<T> extends AsyncTask<Object, Void, T> {
	private final Class<?> parserClass;
	private final Context context;
	private final String rootCatId;
	private final int type;
	private int page;
	private ProgressCallback<T> listener;

	public FormatTask(Class<?> parserClass, Context context, String rootCatId, int type) {
		this.parserClass = parserClass;
		this.context = context;
		this.rootCatId = rootCatId;
		this.type = type;
	}

	public void setListener(ProgressCallback<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T doInBackground(Object... params) {
		// The page is the first format argument. With no such argument, or one that is not an
		// integer, the listener gets page 0.
		if (params.length > 1) {
			try {
				page = Integer.parseInt(String.valueOf(params[1]));
			} catch (NumberFormatException e) {
				page = 0;
			}
		}
		// params[0] is the format, and every later argument fills a placeholder in order;
		// execute("…?p=%s", 3) requests "…?p=3" and reports page 3.
		String url = String.format((String) params[0], Arrays.copyOfRange(params, 1, params.length));
		String response = NetworkUtils.downloadString(url);
		if (response == null) {
			return null;
		}
		try {
			// The parser class needs an accessible no-argument constructor, or doInBackground
			// throws IllegalStateException.
			return ((ResponseParser<T>) parserClass.newInstance()).parse(context, rootCatId, response);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onPostExecute(T data) {
		// With no listener set, the result is dropped.
		if (listener != null) {
			listener.onProgress(page, type, data);
		}
	}
}
