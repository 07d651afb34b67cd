/*
 * Exposes the five tables of the bookmark database through a content provider. Each path under the
 * configured authority maps to a table: wallpaper 1, child_1 2, child_2 3, child_3 4, bookmark 5.
 * Every operation takes the writable database from a DbManager created in onCreate and runs the
 * matching SQLiteDatabase call with the caller's arguments passed through unchanged. Any other URI
 * throws IllegalArgumentException.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solvelin.wpcasa.AppConfig;

public class WpcasaProvider extends ContentProvider {
	/**
	 * Must stay declared above uriMatcher: field initializers run in textual order, and
	 * buildUriMatcher reads authority.
	 */
	public String authority = AppConfig.bookmarkProviderAuthority;

	protected DbManager dbManager;
	/**
	 * Built once per instance; only exact paths match, so a URI with an appended row id, such as
	 * bookmark/5, is rejected.
	 */
	protected UriMatcher uriMatcher = buildUriMatcher();

	protected UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(authority, "wallpaper", 1);
		matcher.addURI(authority, "child_1", 2);
		matcher.addURI(authority, "child_2", 3);
		matcher.addURI(authority, "child_3", 4);
		matcher.addURI(authority, "bookmark", 5);

		return matcher;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbManager.getWritableDb();

		int rows = 0;
		// Returns the number of rows deleted; a null selection deletes every row of the matched
		// table.
		switch (uriMatcher.match(uri)) {
		case 1:
			rows = db.delete("wallpaper", selection, selectionArgs);
			break;
		case 2:
			rows = db.delete("child_1", selection, selectionArgs);
			break;
		case 3:
			rows = db.delete("child_2", selection, selectionArgs);
			break;
		case 4:
			rows = db.delete("child_3", selection, selectionArgs);
			break;
		case 5:
			rows = db.delete("bookmark", selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unkow Uri:" + uri);
		}

		return rows;
	}

	@Override
	public String getType(Uri uri) {

		return null;
	}

	/**
	 * Returns the request URI with the new row id appended, e.g. bookmark becomes bookmark/12 for
	 * row 12.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri newUri = null;

		SQLiteDatabase db = dbManager.getWritableDb();

		switch (uriMatcher.match(uri)) {
		case 1:
			// SQLiteDatabase.insert returns -1 when the insert fails, so the URI then ends in -1
			// instead of a row id.
			newUri = ContentUris.withAppendedId(uri,
					db.insert("wallpaper", null, values));
			break;
		case 2:
			newUri = ContentUris.withAppendedId(uri,
					db.insert("child_1", null, values));
			break;
		case 3:
			newUri = ContentUris.withAppendedId(uri,
					db.insert("child_2", null, values));
			break;
		case 4:
			newUri = ContentUris.withAppendedId(uri,
					db.insert("child_3", null, values));
			break;
		case 5:
			newUri = ContentUris.withAppendedId(uri,
					db.insert("bookmark", null, values));
			break;
		default:
			throw new IllegalArgumentException("Unkow Uri:" + uri);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; the database file is opened on the first query, insert,
		// update or delete.
		dbManager = new DbManager(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Queries use the same writable handle; the returned cursor belongs to the caller, who
		// must close it.
		SQLiteDatabase db = dbManager.getWritableDb();
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			cursor = db.query("wallpaper", projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 2:
			cursor = db.query("child_1", projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 3:
			cursor = db.query("child_2", projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 4:
			cursor = db.query("child_3", projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case 5:
			cursor = db.query("bookmark", projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unkow Uri:" + uri);
		}
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbManager.getWritableDb();

		int rows = 0;
		// Returns the number of rows changed; a null selection updates every row of the matched
		// table.
		switch (uriMatcher.match(uri)) {
		case 1:
			rows = db.update("wallpaper", values, selection, selectionArgs);
			break;
		case 2:
			rows = db.update("child_1", values, selection, selectionArgs);
			break;
		case 3:
			rows = db.update("child_2", values, selection, selectionArgs);
			break;
		case 4:
			rows = db.update("child_3", values, selection, selectionArgs);
			break;
		case 5:
			rows = db.update("bookmark", values, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unkow Uri:" + uri);
		}

		return rows;
	}

}
