/*
 * Owns one DatabaseHelper, hands out its writable database and closes the helper on request.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbManager {

	private DatabaseHelper helper;

	public DbManager(Context context) {
		helper = new DatabaseHelper(this, context);
	}

	public SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}

	public void closeDb() {
		helper.close();
	}

}
