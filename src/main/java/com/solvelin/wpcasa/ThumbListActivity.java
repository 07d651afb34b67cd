/*
 * Shows a paged grid of wallpaper thumbnails for a category, a color, a date listing or a search
 * query, with an ad banner and an analytics session opened in onCreate. onCreate reads preferences
 * and the launching intent through handleIntent. The first page is only requested once
 * onCreateOptionsMenu has found the menu items and calls reload. reload resets the adapter and
 * tasks and calls showPage, which derives totalPages from categoryCounter and pageSize and starts
 * one PageLoadTask for each page not yet in loadedPages, tracked in pageTasks. Dialogs, settings
 * and category results feed back into these fields and reload the grid.
 */
package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.wpcasa.lib.ThumbListDownloader;
import com.solvelin.wpcasa.util.PageMath;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public class ThumbListActivity extends LoginActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and request
	 * code 3 carries the preview result.
	 */
	private static final int ACTIVITY_CHANGE_CATEGORY = 1;
	private static final int ACTIVITY_CHANGE_SETTINGS = 4;

	/** Max in Gridview */
	int pageSize = 15;

	static final int DIALOG_ABOUT = 2;
	static final int DIALOG_CONNECTION_ERROR = 3;

	protected String defaultCategoryId;

	/**
	 * Field initializers run while defaultCategoryId is still null, so these hold null until
	 * onCreate assigns the root category id to all three.
	 */
	protected String categoryId = defaultCategoryId;
	protected String parentCategoryId = defaultCategoryId;
	String colorId;

	/**
	 * Number of items in the current listing; showPage divides it by pageSize to get totalPages.
	 */
	protected int categoryCounter;
	private String colorCode;

	GoogleAnalyticsTracker analyticsTracker;

	protected String cacheDir = "WpcasaCache/thumblist";
	protected String analyticsId = "YOUR_ANALYTICS_ID";

	// Ad
	protected String adUnitId = "YOUR_AD_UNIT_ID";

	protected String supportEmail = "contact@app.example";
	protected String preferenceActivityClass = "com.solvelin.wpcasa.MyPreferenceActivity";
	protected String marketUrl = "market://details?id=com.solvelin.wpcasa";

	private ActionBar actionBar;
	private String categoryName;
	String sortDate;

	/**
	 * currentPage is the page last shown and the centre of the page dialog; totalPages is
	 * recomputed on every showPage call.
	 */
	int currentPage = 1;
	int loadedPage = 1;
	int totalPages = 1;

	// 1 recent/by date, 2 hot, 3 random, 4 by color, 5 bookmarks
	int sortMode = 2;

	boolean searchMode = false;
	boolean fromSearchList = false;

	String searchQuery = null;
	/**
	 * Category ids left out of a search; rebuilt on each search intent and left empty unless the
	 * anime preference is off.
	 */
	ArrayList excludeIds = null;

	ThumbAdapter thumbAdapter;

	GridView gridView;
	String locale = Locale.US.toString();
	Display display;

	/**
	 * Column count of the grid; negative values such as -3 mark the portrait thumb choice, and
	 * applyThumbSize passes the absolute value to the grid.
	 */
	int thumbSize = 3;

	ImageView previewImage;
	protected ProgressBar progressBar;

	ArrayList items;

	protected MenuItem pageMenuItem;
	MenuItem sortMenuItem;
	MenuItem thumbSizeMenuItem;

	ThumbListDownloader thumbDownloader = new ThumbListDownloader();
	final Handler handler = new PageHandler(this);

	/**
	 * Page numbers already requested since the last reload, so showPage starts at most one load
	 * per page.
	 */
	ArrayList loadedPages = new ArrayList();
	/**
	 * Page number to running PageLoadTask; a concurrent map, so startPageLoad can remove entries
	 * while iterating without a ConcurrentModificationException.
	 */
	ConcurrentHashMap pageTasks = new ConcurrentHashMap();
	protected String previewActivityClass = "com.solvelin.wpcasa.PreviewActivity";
	int previewMode = 1;

	private int previewSize = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the null defaults from the field initializers with the app's root category
		// and its item count, used until handleIntent reads the intent extras.
		defaultCategoryId = categoryId = parentCategoryId = WpcasaApp.getInstance(this).rootCatId;
		categoryCounter = WpcasaApp.getInstance(this).rootItemCount;
		setContentView(R.layout.thumbs);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ThumbListActivity.this);
		previewMode = Integer.parseInt(preferences.getString(
				"preview_mode", "1"));
		int defaultThumbMaxSize = Integer.parseInt(preferences.getString(
				"thumb_size", "2"));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		// The stored sort mode replaces the default of 2; mode 5 (bookmarks) also raises pageSize
		// to 40 and shows a bookmark logo.
		sortMode = Integer.parseInt(preferences.getString(
				"sortby_mode", ""+sortMode));
		if (sortMode == 5) {
			pageSize = 40;
			actionBar
					.setDisplayShowHomeEnabled(true);
			actionBar
					.setLogo(R.drawable.ic_usersbookmarks);
		}

		Configuration config = getResources().getConfiguration();
		locale = "" + config.locale;
		Log.d("ThumbListActivity", "onCreate() currentLocale: " + locale);

		// Guess the best preview size for device
		try {
			// A stored 0 or a value that parseInt rejects both end with previewSize 2 written back
			// to preferences, so later reads find a valid number.
			previewSize = Integer.parseInt(preferences.getString("preview_size", "0"));
			if (previewSize == 0) {
				previewSize = 2;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("preview_size", previewSize + "");
				editor.commit();
				Log.i("ThumbListActivity", "Set default previewSize preference:" + previewSize);
			}	
		} catch (Exception e) {
			Log.i("ThumbListActivity", e.getMessage());
			e.printStackTrace();
			try {
				previewSize = 2;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("preview_size", previewSize + "");
				editor.commit();
				Log.i("ThumbListActivity", "Set default previewSize preference:" + previewSize);
			} catch (Exception e2) {
				Log.i("ThumbListActivity", e2.getMessage());
				e2.printStackTrace();
			}
			//default, as saved above
			previewSize = 2;
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.savedpreview_adView);
		AdView webAd = new AdView(this, AdSize.BANNER,
				adUnitId);
		adLayout.addView(webAd);
		AdRequest adRequest = new AdRequest();
		webAd.loadAd(adRequest);

		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		analyticsTracker.startNewSession(analyticsId, 20, this);

		gridView = (GridView) findViewById(R.id.gridview);
		thumbAdapter = new ThumbAdapter(this, cacheDir, defaultThumbMaxSize, analyticsTracker, false);
		gridView.setAdapter(thumbAdapter);
		gridView.setOnItemClickListener(new GridItemClickListener(this));

		// The progress bar is looked up here, but its visibility is only changed in reload.
		progressBar = (ProgressBar) findViewById(android.R.attr.manageSpaceActivity);

		// Sets thumbSize and the grid's columns before any page loads; in landscape the screen
		// width decides instead of the preference.
		applyThumbSize(defaultThumbMaxSize);

		// onCreate starts no page load; that waits for onCreateOptionsMenu, because showPage needs
		// pageMenuItem.
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		// A search intent switches to search mode and saves the query to recent suggestions unless
		// the user turned history off; any other intent must carry the category extras, or
		// getExtras returns null and the lookups fail.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			fromSearchList = intent.getBooleanExtra(
					"KEY_MSG_FROM_BY_SEARCH_LIST", false);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ThumbListActivity.this);
			boolean saveQueryPref = preferences.getBoolean(
					"search_save_history", true);
			if (saveQueryPref) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this,
						"com.solvelin.wpcasa.MySuggestionProvider",
						MySuggestionProvider.databaseMode);
				suggestions.saveRecentQuery(query, null);
			}
			boolean includeAnimePref = preferences.getBoolean(
					"search_include_anime", true);
			excludeIds = new ArrayList();
			if (!includeAnimePref) {
				excludeIds.add(new Integer(352));
			}
			searchMode = true;
			searchQuery = query;
			// Record search event
			analyticsTracker.trackEvent("ThumbsListing", "thumblistBySearch", "SearchQuery", 0);

		} else {
			// Browse by Normal Category
			Intent thisIntent = getIntent();
			Bundle extras = thisIntent.getExtras();

			String selectedCategoryId = extras.getString("cat_id_selected");
			categoryName = extras.getString("cat_name_selected");
			parentCategoryId = extras
					.getString("cat_id_parent_selected");
			categoryCounter = extras.getInt("cat_counter_selected");
			sortDate = extras.getString("cat_sort_date");
			colorId = extras.getString("cat_by_color_id");
			colorCode = extras.getString("cat_by_color_code");
			searchMode = false;
			searchQuery = null;

			// A color id wins over a sort date, and both win over the saved sort mode; for
			// example, an intent with both cat_by_color_id and cat_sort_date ends in sortMode 4.
			if (colorId != null) {
				sortMode = 4;
			} else if (sortDate != null) {
				sortMode = 1;
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setLogo(R.drawable.ic_bydate);
			} else {
				int modeSaved = extras.getInt("cat_sort_mode");
				// getInt returns 0 when the extra is absent, so 0 keeps the mode read from
				// preferences in onCreate.
				if (modeSaved != 0) {
					sortMode = extras.getInt("cat_sort_mode");
					if (sortMode == 5) {
						pageSize = 40;
						actionBar.setDisplayShowHomeEnabled(true);
						actionBar.setLogo(R.drawable.ic_usersbookmarks);
					} else if (this.defaultCategoryId.equals(selectedCategoryId)
							&& sortMode == 2) {
						actionBar.setDisplayShowHomeEnabled(true);
						actionBar.setLogo(R.drawable.ic_bydownload);
					}
				}
			}
			setCategoryId(categoryId);
			categoryId = selectedCategoryId;
			// The category id is parsed as the event value, so it must be numeric text or parseInt
			// throws.
			analyticsTracker.trackEvent("ThumbsListing", "thumblistByNewest", categoryId, Integer.parseInt(categoryId));
		}
	}

	/**
	 * Starts the listing over from page 1: drops cached downloads, swaps in a fresh adapter at the
	 * current thumbSize, cancels running loads and forgets loaded pages. pageMenuItem must already
	 * be set, because showPage uses it unconditionally.
	 */
	public void reload(boolean keepScrollPosition) {
		if (gridView != null) {
			progressBar.setVisibility(View.VISIBLE);
			thumbDownloader.clear();
			thumbAdapter = new ThumbAdapter(this, cacheDir, thumbSize,
					analyticsTracker, false);
			gridView.setAdapter(thumbAdapter);
			cancelPendingTasks();
		}

		if (pageMenuItem != null)
			pageMenuItem.setTitle("P.1");

		if (loadedPages != null)
			loadedPages.clear();

		showPage(1, keepScrollPosition);
		loadedPage = 1;
	}

	/**
	 * Registers the task before executing it. If the executor rejects it, every other page task is
	 * cancelled and removed, and the entry for this page stays in the map without running.
	 */
	private void startPageLoad(boolean append, int page) {
		PageLoadTask pageTask = new PageLoadTask(this, page);
		try {
			pageTasks.put(new Integer(page), pageTask);
			pageTask.execute();
		} catch (RejectedExecutionException e) {
			Set pEntries = pageTasks.entrySet();
			Iterator pIt = pEntries.iterator();
			while (pIt.hasNext()) {
				Map.Entry pMe = (Map.Entry) pIt.next();
				PageLoadTask pTask = (PageLoadTask) pMe.getValue();
				if (pTask != null && !pMe.getKey().equals(new Integer(page))) {
					pTask.cancel(true);
					pageTasks.remove(pMe.getKey());
				}
			}
			e.printStackTrace();
		}
	}

	/** Sets the current category id */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * In landscape the column count comes from WallpaperUtils.getGridColumns for the display width
	 * and replaces the argument; in portrait the argument is used as given.
	 */
	void applyThumbSize(int thumbMaxSize) {
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbMaxSize = WallpaperUtils.getGridColumns(display.getWidth());
		}
		thumbSize = thumbMaxSize;
		if (gridView != null) {
			gridView.setNumColumns(Math.abs(thumbMaxSize));
		}
	}

	/**
	 * Needs sortMenuItem, so it only runs from onCreateOptionsMenu onward. A date listing hides
	 * sorting; otherwise the title reflects search, color or category, and the sort item is hidden
	 * for search and for bookmarks (mode 5).
	 */
	void refreshActionBar() {
		if (sortDate != null) {
			sortMenuItem.setVisible(false);
			actionBar.setTitle(" " + categoryName);
		} else {
			if (colorCode != null) {
				sortMenuItem.setVisible(true);
				try {
					// A vertical gradient from the listing's color to black over 95 pixels,
					// mirrored beyond that; a color code parseColor rejects is caught and the
					// background is left unchanged.
					ShapeDrawable sd = new ShapeDrawable(new RectShape());
					sd.getPaint().setShader(
							new LinearGradient(0F, 0F, 0F, 95F, Color
									.parseColor("#" + colorCode), Color
									.parseColor("#000000"),
									Shader.TileMode.MIRROR));

					actionBar.setBackgroundDrawable(sd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (sortMode == 1) {
				sortMenuItem
						.setTitle(getText(R.string.recent_button));
			} else if (sortMode == 2) {
				sortMenuItem.setTitle(getText(R.string.hot_button));
			} else if (sortMode == 4) {
				sortMenuItem.setTitle(getText(R.string.color_button));
			} else if (sortMode == 3) {
				sortMenuItem.setTitle(getText(R.string.random_button));
			}
			if (searchMode) {
				sortMenuItem.setVisible(false);
				actionBar.setTitle(" \"" + searchQuery + "\"");
				LinearLayout buttons = (LinearLayout) this
						.findViewById(R.id.savedbottombutton);
			} else {
				if (colorId == null) {
					actionBar.setTitle(categoryName);
				} else {
					actionBar.setTitle(" #" + categoryName.toUpperCase());
				}
				sortMenuItem.setVisible(true);
			}
			if (sortMode == 5) {
				sortMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Lists at most 42 pages either side of currentPage, clamped to 1 and totalPages. For
	 * currentPage 100 of 300 that is pages 58 to 142, 85 entries, and index 42 is page 100. For
	 * currentPage 10 of 100 it is pages 1 to 52, and index 42 is page 43.
	 */
	private Dialog createPageDialog() {
		int begin = currentPage - 42;
		int end = currentPage + 42;

		if (begin <= 1 || end >= totalPages) {
			begin = begin > 1 ? begin : 1;
			end = end < totalPages ? end : totalPages;
		}

		String[] items = new String[end - begin + 1];

		int count = 0;
		for (int i = begin; i <= end; i++)
			items[count++] = "" + i;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.dialog_go_to_page) + " ("
				+ getText(R.string.total) + ":" + totalPages + ")");
		builder.setItems(items, new PageSelectListener(this));
		AlertDialog alert = builder.create();
		alert.getListView().setSelection(42);

		return alert;
	}

	private Dialog createSortDialog() {
		String[] items = null;
		// Random sorting is offered only when there are more than 8 pages; item 0 is the color
		// sort for a color listing and the recent sort otherwise.
		if (totalPages > 8) {
			items = new String[3];
		} else {
			items = new String[2];
		}

		if (colorId != null) {
			items[0] = (String) getText(R.string.color_button);
		} else {
			items[0] = (String) getText(R.string.recent_button);
		}
		items[1] = (String) getText(R.string.hot_button);
		if (totalPages > 8) {
			items[2] = (String) getText(R.string.random_button);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.dialog_sort_by));
		builder.setItems(items, new SortSelectListener(this));
		AlertDialog alert = builder.create();
		alert.getListView();

		return alert;
	}

	private Dialog createThumbSizeDialog() {
		String[] items = null;
		items = new String[3];
		items[0] = (String) getText(R.string.button_thumbsize_big);
		items[1] = (String) getText(R.string.button_thumbsize_small);
		items[2] = (String) getText(R.string.button_thumbsize_portrait);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.pref_title_thumb_size));
		builder.setItems(items, new ThumbSizeSelectListener(this));
		AlertDialog alert = builder.create();

		return alert;
	}

	/**
	 * cancel(true) lets a running task be interrupted; the map is cleared afterwards so no
	 * cancelled task is cancelled again.
	 */
	final void cancelPendingTasks() {
		Collection<PageLoadTask> collection = pageTasks.values();
		Iterator<PageLoadTask> iterator = collection.iterator();
		while (iterator.hasNext()) {
			PageLoadTask pageTask = iterator.next();
			if (pageTask != null) {
				pageTask.cancel(true);
			}
		}
		pageTasks.clear();
	}

	private void updatePageButton() {
		// The page chooser is shown only with more than one page and outside random mode, where
		// page numbers are picked, not chosen.
		if (totalPages > 1 && sortMode != 3) {
			pageMenuItem.setEnabled(true);
			pageMenuItem.setVisible(true);
		} else {
			// If only 1 page or Random mode, nothing to display
			pageMenuItem.setEnabled(false);
			pageMenuItem.setVisible(false);
		}
	}

	protected void showPage(int cursor, boolean append) {
		// Rounds up so a partial last page counts, for example 100 items / 15 per page = 6.67,
		// which gives 7 pages; bookmarks at 40 per page give 3.
		totalPages = (int) Math.ceil((double) categoryCounter / pageSize);
		// In random mode the cursor argument is ignored and the page comes from
		// PageMath.randomPage, given the total and the pages loaded so far.
		if (sortMode == 3) {
			pageMenuItem.setTitle("-");
			cursor = PageMath.randomPage(totalPages, loadedPages);
			currentPage = cursor;
		} else {
			pageMenuItem.setEnabled(true);
			currentPage = cursor;
		}
		updatePageButton();

		// contains autoboxes cursor to an Integer, which equals the stored Integer, so a page
		// already requested since the last reload is not loaded again.
		if (!loadedPages.contains(cursor)) {
			loadedPages.add(new Integer(cursor));
			startPageLoad(append, cursor);
		}
	}

	@Override
	protected void onLoginSuccess(Bundle data) {
		super.onLoginSuccess(data);
		String serverTime = data.getString("servertime");

		// Offset is the current time, formatted and reparsed in GMT+8, minus the server time; it
		// is positive when the device clock is ahead of the server.
		long gmt8TimeInControl = DateUtils.parseToMillis(
				DateUtils.formatCurrentTime("GMT+8"), "GMT+8");
		long offset = (gmt8TimeInControl - DateUtils.parseToMillis(serverTime,
				"GMT+8"));
		getPreferences().edit().putLong("TimeOffset", offset).commit();

		Toast.makeText(ThumbListActivity.this, R.string.toast_login_success,
				Toast.LENGTH_SHORT).show();
	}

	public Dialog createConnectionErrorDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_connection_problem))
				.setMessage(getString(R.string.dialog_connection_failed))
				.setPositiveButton(R.string.dialog_retry,
						new RetryClickListener(this))
				.setNeutralButton(R.string.dialog_ok, new OkClickListener(this))
				.setNegativeButton(R.string.dialog_exit,
						new ExitClickListener(this)).create();
	}

	public Dialog createAboutDialog() {
		String content = String.format(
				getString(R.string.app_about_content), supportEmail);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.app_about_title)
				.setMessage(
						content + "\n\n---------\n"
								+ getString(R.string.app_user_agreement)
								+ "\n\n---------\n"
								+ getString(R.string.app_release_log))
				.setNeutralButton(R.string.contactus_button,
						new ContactClickListener(this))
				.setPositiveButton(R.string.rate_app_button,
						new RateAppClickListener(this))
				.setNegativeButton(R.string.dialog_ok,
						new OkClickListener(this)).create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras;
		String cid;

		switch (requestCode) {
		// No break: after applying settings, the category result check below also runs. A changed
		// thumb size first updates the columns, then reloads so the adapter uses the new size.
		case ACTIVITY_CHANGE_SETTINGS:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ThumbListActivity.this);
			previewMode = Integer.parseInt(preferences.getString(
					"preview_mode", "1"));
			int newThumbSize = Integer.parseInt(preferences.getString(
					"thumb_size", "3"));

			if (thumbSize != newThumbSize) {
				applyThumbSize(newThumbSize);
				reload(false);
			}
			// continues with the category result check
		case ACTIVITY_CHANGE_CATEGORY:
			// A new category resets the title and reloads; categoryId is assigned cid after that
			// call, so the reload still sees the previous id.
			if (resultCode == RESULT_OK) {
				extras = intent.getExtras();
				cid = extras.getString("cat_id_selected");
				categoryName = extras.getString("cat_name_selected");
				parentCategoryId = extras
						.getString("cat_id_parent_selected");
				categoryCounter = extras.getInt("cat_counter_selected");
				Log.i("ThumbListActivity", "Change Category: " + categoryName
						+ "(ID:" + cid + ")");

				if (!cid.equals(categoryId)) {
					actionBar.setTitle(categoryName);
					setCategoryId(this.categoryId);
					reload(false);
				}
				categoryId = cid;
			}
			break;
		case 3:
			// result carrying the preview mode

			if (intent == null) {
				previewMode = 1;
			} else {
				int lastPreviewCursor = intent.getIntExtra(
						"KEY_MSG_PAGE_CURSOR", 1);
				previewMode = intent.getIntExtra("KEY_MSG_PREVIEW_MODE", 1);
				boolean lastPreviewRandomPageChanged = intent.getBooleanExtra(
						"KEY_MSG_RANDOM_PAGE_CHANGED", false);
			}

			// Restores full opacity on the thumbnail that opened the preview and drops the
			// reference.
			if (previewImage != null) {
				previewImage.setAlpha(255);
				previewImage = null;
			}
			break;
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the about and connection-error dialogs are built here; page, sort and thumb size
		// dialogs are created fresh on each menu tap.
		switch (id) {
		case DIALOG_ABOUT:
			dialog = createAboutDialog();
			break;
		case DIALOG_CONNECTION_ERROR:
			dialog = createConnectionErrorDialog();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thumbs, menu);

		pageMenuItem = menu.findItem(R.id.action_page);
		sortMenuItem = menu.findItem(R.id.action_sort);
		thumbSizeMenuItem = menu.findItem(R.id.action_thumbsize);

		// The menu items are now set, so this is where the first reload of the activity's life
		// runs.
		pageMenuItem.setTitle("P.1");
		reload(false);

		// The button title is chosen from the current thumbSize: 3 shows the small label, 2 the
		// big one, -3 the portrait one.
		if (thumbSize == 3) {
			thumbSizeMenuItem.setTitle(R.string.button_thumbsize_small);
		} else if (thumbSize == 2) {
			thumbSizeMenuItem.setTitle(R.string.button_thumbsize_big);
		} else if (thumbSize == -3) {
			thumbSizeMenuItem.setTitle(R.string.button_thumbsize_portrait);
		}

		Configuration config = getResources().getConfiguration();
		// In landscape the column count follows the screen width, so the thumb size choice is
		// hidden.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbSizeMenuItem.setVisible(false);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));

		// Binds the action bar search view to this activity's searchable configuration, so
		// submitted queries come back as search intents.
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		refreshActionBar();

		return true;
	}

	@Override
	protected void onDestroy() {
		// Clears cached thumbnail downloads and ends the analytics session started in onCreate.
		super.onDestroy();
		if (thumbDownloader != null)
			thumbDownloader.clear();
		analyticsTracker.stopSession();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first because handleIntent's category branch reads getIntent(), not its
		// argument. The menu exists by now, so the grid and title follow the new search or category.
		setIntent(intent);
		handleIntent(intent);
		reload(false);
		refreshActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The home button acts like back; settings are started for a result so onActivityResult
		// can apply the changed preferences.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_page) {
			createPageDialog().show();
		} else if (item.getItemId() == R.id.action_thumbsize) {
			createThumbSizeDialog().show();
		} else if (item.getItemId() == R.id.action_sort) {
			createSortDialog().show();
		} else if (item.getItemId() == R.id.action_search) {
			analyticsTracker.trackPageView("/menuSearch");
		} else if (item.getItemId() == R.id.menu_refresh) {
			reload(false);
		} else if (item.getItemId() == R.id.menu_settings) {
			analyticsTracker.trackPageView("/menuPreferences");
			Intent i = new Intent();
			i.setClassName(ThumbListActivity.this, preferenceActivityClass);
			startActivityForResult(i, ThumbListActivity.ACTIVITY_CHANGE_SETTINGS);
		} else {
			handled = false;
		}


		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getSortMode() {
		return sortMode;
	}

	public List getLoadedPages() {
		return loadedPages;
	}

	public int getPageSize() {
		return pageSize;
	}
}
