package com.solvelin.wpcasa.lib;

/**
 * Drops the downloader's cached lists once it has gone unused for a while.
 */
class CleanupTask implements Runnable {
	final ThumbListDownloader downloader;

	CleanupTask(ThumbListDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		// Runs clear() on whichever thread runs this task.
		downloader.clear();
	}
}
