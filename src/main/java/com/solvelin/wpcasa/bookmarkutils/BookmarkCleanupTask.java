/*
 * Cleans up bookmark data in the background through the owner's content resolver. For each
 * wallpaper row whose entry_id belongs to a bookmark with saved=0, it deletes that wallpaper's
 * full-size cached file and its preview thumbnail. It then deletes the saved=0 bookmark rows, and
 * after that every wallpaper row that no bookmark references.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.database.Cursor;
import android.os.AsyncTask;

import com.solvelin.wpcasa.lib.WallpaperMessage;

public class BookmarkCleanupTask extends AsyncTask
{
	final WallpaperDataManager owner;

	public BookmarkCleanupTask(WallpaperDataManager owner)
	{
		super();
		this.owner = owner;
	}

	protected Void cleanupBookmarks(Void... params) {
		String cacheFile = "";
		String cacheThumb = "";
		Cursor curDB = owner.resolver.query(owner.wallpaperUri,
				owner.wallpaperColumns,
				"entry_id in (select entry_id from bookmark where saved=0)",
				null, null);
		while (curDB.moveToNext())
		{
			String entryId = curDB.getString(curDB
					.getColumnIndex("entry_id"));
			WallpaperMessage message = owner.getWallpaper(entryId);
			
			// Cached file name is entry path + "thumb_mobi_3_" + hash + ".jpg", e.g. path "/w/"
			// and hash "ab" give "/w/thumb_mobi_3_ab.jpg".
			cacheFile = message.getEntryPath()
					+ "thumb_mobi_3_" + message.getEntryHash() + ".jpg";
			cacheThumb = owner.getThumbnailPath(owner.previewSize,
					message);
			owner.deleteCachedFiles(cacheFile, cacheThumb);
		}
		owner.closeCursor(curDB);

		// Order matters: files are found while the saved=0 bookmarks still exist, and removing
		// those bookmarks first lets the next delete also drop the wallpaper rows they pointed at.
		owner.resolver.delete(owner.bookmarkUri, "saved=0", null); // clear unused
																// saved entries
		owner.resolver.delete(owner.wallpaperUri,
				"entry_id not in (select entry_id from bookmark)", null); // clean
																			// up
		return null;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return cleanupBookmarks();
	}
}
