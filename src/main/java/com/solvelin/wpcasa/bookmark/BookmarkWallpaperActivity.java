package com.solvelin.wpcasa.bookmark;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.util.WallpaperUtils;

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

		gridFragment = (ThumbGridFragment) getSupportFragmentManager().findFragmentByTag("thumb_grid");
		if (gridFragment == null) {
			int columns;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				columns = WallpaperUtils.getGridColumns(getResources().getDisplayMetrics().widthPixels);
			} else {
				columns = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
						.getString("thumb_size", "2"));
			}
			gridFragment = new ThumbGridFragment();
			Bundle b = new Bundle();
			b.putString("preview_activity", BookmarkPreviewActivity.class.getName());
			b.putInt("grid_category", 1);
			b.putInt("colums", columns);
			b.putString("Admob_id", app.bannerAdUnitId);
			b.putString("thumb_dir", "temp");
			gridFragment.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.empty, gridFragment, "thumb_grid");
			ft.commit();
			loadBookmarks();
		}
	}

	void loadBookmarks() {
		bookmarkManager.fetchItem(1, getAccountId(), gridFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The preview always finishes with RESULT_CANCELED; do_unbookmark tells whether a
		// bookmark was toggled there.
		if (requestCode == 1 && data != null && data.getBooleanExtra("do_unbookmark", false)) {
			gridFragment.resetGrid();
			loadBookmarks();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
