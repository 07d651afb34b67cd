package com.solvelin.wpcasa.bookmark;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;

/**
 * My bookmarks: the grid (category 1) of the wallpapers the account has saved in the local
 * database. When the preview reports a bookmark change, the grid is loaded again.
 */
public class BookmarkWallpaperActivity extends LoginActivity {

	ThumbGridFragment gridFragment;
	WallpaperDataManager bookmarkManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		WpcasaApp app = WpcasaApp.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.cat_by_bookmark);
		bookmarkManager = WallpaperDataManager.getOrCreateInstance(getApplicationContext(), app.rootCatId);

		gridFragment = ThumbGridFragment.attach(this, 1, ThumbGridFragment.defaultColumns(this));
		// Bookmarks are fetched only on a fresh start, not when the activity is restored from
		// saved state.
		if (savedInstanceState == null) {
			loadBookmarks();
		}
	}

	void loadBookmarks() {
		// Fetches the current account's bookmarks in category 1 into the grid fragment.
		bookmarkManager.fetchItem(1, getAccountId(), gridFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The preview always finishes with RESULT_CANCELED; do_unbookmark tells whether a
		// bookmark was toggled there.
		if (requestCode == 1 && data != null && data.getBooleanExtra("do_unbookmark", false)) {
			// resetGrid runs before loadBookmarks, so the new fetch lands in a reset grid.
			gridFragment.resetGrid();
			loadBookmarks();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen and returns to whatever opened it, rather than going to a parent
		// screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
