package com.solvelin.wpcasa.callback;

/**
 * Receives what a FormatTask loaded: the page it asked for, the list type the task was built with,
 * and the parsed data, which is null when nothing could be downloaded.
 */
public interface ProgressCallback<T> {
	/**
	 * Implementations must handle null data, which means the download failed.
	 */
	public void onProgress(int page, int type, T data);
}
