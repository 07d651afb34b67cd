/*
 * Orders files by modification time, newest first, by comparing b's time against a's.
 */
package com.solvelin.wpcasa.download;

import java.io.File;
import java.util.Comparator;

/**
 * Newest file first.
 */
class LastModifiedComparator implements Comparator<File> {

	@Override
	public int compare(File a, File b) {
		return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
	}
}
