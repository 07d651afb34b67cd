/*
 * Creates and migrates the SQLite database "wpcasa.db" at schema version 7. The schema has a
 * wallpaper table, three child tables of the same shape keyed by entry_id, and a bookmark table
 * that links account ids to entry ids with a saved flag and times. onCreate builds every table.
 * onUpgrade only adds what older versions lack, and it uses CREATE TABLE IF NOT EXISTS so that
 * existing tables are left alone.
 */
package com.solvelin.wpcasa.bookmarkutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	final DbManager manager;

	public DatabaseHelper(DbManager manager, Context context) {
		// Raising the version from 7 makes SQLiteOpenHelper call onUpgrade on existing installs,
		// so each schema change needs a matching step there.
		super(context, "wpcasa.db", null, 7);
		this.manager = manager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String tbWallpaper = "CREATE TABLE IF NOT EXISTS wallpaper (_id integer primary key autoincrement,title text, description text, date text, entry_path text, entry_filename text, entry_id text, entry_hash text, entry_type text, entry_width integer, entry_height integer, entry_filesize integer, entry_downloads integer, root_cat_id text, entry_big_thumbs text)";
		// create table wallpaper
		db.execSQL(tbWallpaper);

		String tbChildOne = "CREATE TABLE IF NOT EXISTS child_1 (_id integer primary key autoincrement,entry_id text, child_1_id text, child_1_type text, child_1_path text, child_1_hash text, child_1_width integer, child_1_height integer)";
		// create table child_1
		db.execSQL(tbChildOne);

		String tbChildTwo = "CREATE TABLE IF NOT EXISTS child_2 (_id integer primary key autoincrement,entry_id text, child_2_id text, child_2_type text, child_2_path text, child_2_hash text, child_2_width integer, child_2_height integer)";
		// create table child_2
		db.execSQL(tbChildTwo);

		String tbChildThree = "CREATE TABLE IF NOT EXISTS child_3 (_id integer primary key autoincrement,entry_id text, child_3_id text, child_3_type text, child_3_path text, child_3_hash text, child_3_width integer, child_3_height integer)";
		// create table child_3
		db.execSQL(tbChildThree);
		
		String tbBookmark = "CREATE TABLE IF NOT EXISTS bookmark (_id integer primary key autoincrement,account_id text, entry_id text, save_time text, saved integer, time integer)";
		db.execSQL(tbBookmark);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// For versions below 6, the two old tables are dropped and wallpaper and bookmark are
		// created. An existing wallpaper table is kept as it is because of IF NOT EXISTS.
		if (oldVersion < 6)
		{
			db.execSQL("DROP TABLE IF EXISTS saved_wallpaper");
			db.execSQL("DROP TABLE IF EXISTS upload_wallpaper");

			String tbWallpaper = "CREATE TABLE IF NOT EXISTS wallpaper (_id integer primary key autoincrement,title text, description text, date text, entry_path text, entry_filename text, entry_id text, entry_hash text, entry_type text, entry_width integer, entry_height integer, entry_filesize integer, entry_downloads integer, root_cat_id text, entry_big_thumbs text)";
			// create table wallpaper
			db.execSQL(tbWallpaper);

			String tbBookmark = "CREATE TABLE IF NOT EXISTS bookmark (_id integer primary key autoincrement,account_id text, entry_id text, save_time text, saved integer, time integer)";
			db.execSQL(tbBookmark);
		}

		// An upgrade from version 6 only adds the entry_big_thumbs column to wallpaper.
		if(oldVersion == 6)
		{
			db.execSQL("ALTER TABLE wallpaper ADD COLUMN entry_big_thumbs text");
		}
	}

	
		
	}
