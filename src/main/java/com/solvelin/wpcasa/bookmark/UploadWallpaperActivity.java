package com.solvelin.wpcasa.bookmark;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;

/**
 * My uploads: the paged grid (category 2) of the account's uploaded wallpapers. A long press starts
 * the multi-select action mode (UploadActionCallback) to select all, delete or cancel.
 */
public class UploadWallpaperActivity extends LoginActivity implements SelectionListener, PageLoader {

	ActionMode actionMode;
	int thumbColumns;
	MenuItem thumbSizeItem;
	SharedPreferences defaultPrefs;
	WallpaperDataManager dataManager;
	ThumbGridFragment gridFragment;

	/**
	 * Category 2 is passed both to the grid and to fetchUserItemsPage, so the two must stay the
	 * same number.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		WpcasaApp app = WpcasaApp.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.cat_by_upload);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		dataManager = WallpaperDataManager.getOrCreateInstance(getApplicationContext(), app.rootCatId);
		thumbColumns = ThumbGridFragment.defaultColumns(this);
		gridFragment = ThumbGridFragment.attach(this, 2, thumbColumns);
		gridFragment.setPageLoader(this);
		// Page 1 is requested only on a fresh start, so a restore does not send the first request
		// again.
		if (savedInstanceState == null) {
			onPageNeeded(1);
		}
	}

	/**
	 * The grid fragment as the fragment manager holds it now, or null.
	 */
	ThumbGridFragment findGridFragment() {
		return (ThumbGridFragment) getSupportFragmentManager().findFragmentByTag("thumb_grid");
	}

	/**
	 * Looks the fragment up again instead of using gridFragment, so it acts on the instance the
	 * manager holds now. It does nothing while none is attached.
	 */
	void refreshGrid() {
		ThumbGridFragment fragment = findGridFragment();
		if (fragment != null) {
			fragment.setColumns(thumbColumns);
		}
	}

	@Override
	public void onPageNeeded(int page) {
		// Fetches the current account's uploads, and the grid fragment receives the loaded page.
		dataManager.fetchUserItemsPage(2, page, getAccountId(), gridFragment);
	}

	@Override
	public void loadPageData(int page, int category, String searchText) {
		// The preview of this grid pages through WallpaperDataManager itself.
	}

	@Override
	public void setSelectionMode(int mode) {
		// Only mode 1 starts the action mode; any other mode is ignored here.
		if (mode == 1) {
			startSupportActionMode(new UploadActionCallback(this));
		}
	}

	@Override
	public void updateSelectionCount(int selectedCount) {
		// Skipped while no action mode is stored, so the count only shows during multi-select.
		if (actionMode != null) {
			actionMode.setSubtitle(getString(R.string.text_selected_count, selectedCount));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.upload_wallpaper, menu);
		thumbSizeItem = menu.findItem(R.id.action_thumbsize);
		// The title names the current size: 3 columns is small, -3 is portrait, and any other
		// value is big.
		if (thumbColumns == 3) {
			thumbSizeItem.setTitle(R.string.button_thumbsize_small);
		} else if (thumbColumns == -3) {
			thumbSizeItem.setTitle(R.string.button_thumbsize_portrait);
		} else {
			thumbSizeItem.setTitle(R.string.button_thumbsize_big);
		}
		// In landscape the column count follows the screen width.
		thumbSizeItem.setVisible(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_thumbsize) {
			// ThumbSizeClickListener gets the tapped index, so the order big, small, portrait must
			// match what it expects.
			String[] entries = new String[] { getString(R.string.button_thumbsize_big),
					getString(R.string.button_thumbsize_small),
					getString(R.string.button_thumbsize_portrait) };
			new AlertDialog.Builder(this).setTitle(R.string.pref_title_thumb_size)
					.setItems(entries, new ThumbSizeClickListener(this)).show();
		}
		// Every item counts as handled, including ids not listed here.
		return true;
	}
}
