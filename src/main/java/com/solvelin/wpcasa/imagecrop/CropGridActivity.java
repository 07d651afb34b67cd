/*
 * Shows a ThumbGridFragment for category 7 and serves as its PageLoader. Each page request starts
 * a FormatTask with BookmarkListParser on the need-crop feed, stores the task in the shared
 * WallpaperDataManager and makes the fragment its listener.
 */
package com.solvelin.wpcasa.imagecrop;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmark.PageLoader;
import com.solvelin.wpcasa.bookmark.ThumbGridFragment;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.callback.comment.parser.BookmarkListParser;
import com.solvelin.wpcasa.net.task.FormatTask;

/**
 * Crop contribution: the paged grid (category 7) of the wallpapers that still need a crop.
 */
public class CropGridActivity extends LoginActivity implements PageLoader {

	ThumbGridFragment gridFragment;
	WallpaperDataManager thumbLoader;
	WpcasaApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		app = WpcasaApp.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_crop_contribution);
		// The manager for this root category holds the current page task, so a new request can
		// find and cancel the previous one.
		thumbLoader = WallpaperDataManager.getOrCreateInstance(getApplicationContext(), app.rootCatId);

		gridFragment = ThumbGridFragment.attach(this, 7, ThumbGridFragment.defaultColumns(this));
		gridFragment.setPageLoader(this);
		// The first page is fetched here only on first creation; a recreated activity makes no
		// request here.
		if (savedInstanceState == null) {
			onPageNeeded(1);
		}
	}

	@Override
	public void onPageNeeded(int page) {
		// Only the newest request keeps the grid as its listener.
		AsyncTask task = thumbLoader.getTask();
		if (task != null) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the older page
			// never reaches the grid.
			task.cancel(true);
		}
		String excludes = app.rootCatId.equals("0") ? AppSettings.getSearchExcludes(
				PreferenceManager.getDefaultSharedPreferences(this)) : "";
		// Type 7 is passed back to the grid with each page, matching the category the grid was
		// attached with.
		FormatTask pageTask = new FormatTask<BookmarkListParser>(BookmarkListParser.class, getApplicationContext(), app.rootCatId, 7);
		thumbLoader.setTask(pageTask);
		pageTask.setListener(gridFragment);
		// FormatTask fills the three slots in order; for page 2 under root "3" with no excludes
		// the URL ends "page=2&Rootcatid=3&exclude_cat_ids=", and "2" is parsed back as the page
		// reported to the grid.
		pageTask.execute("http://api.gallery.example/community/get_needcrop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
				page + "", app.rootCatId, excludes);
	}

	@Override
	public void loadPageData(int page, int category, String searchText) {
		// The preview of this grid pages through WallpaperDataManager itself.
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
