/*
 * Shows a paged grid of wallpaper thumbnails for a category, a search query, a color, a date or a
 * collection, and loads each page over the network. onCreate merges intent extras, saved state and
 * preferences into the fields that pick the request, then setUpGrid attaches the grid fragment,
 * which calls back into onPageNeeded, loadPageData and onScrollOffset. onPageNeeded records each
 * page in pageHistory, cancels the shared data manager's previous task, starts a FormatTask with a
 * URL template and its values, and stores a cache template under "_cache_url". appendTo builds
 * that template again on request, and option-menu choices come back through list dialogs to
 * onItemChosen, which resets the grid and loads again.
 */
package com.solvelin.wpcasa;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.appbrain.AppBrain;
import com.solvelin.lib.login.AlertDialogFragment;
import com.solvelin.lib.login.AuthListener;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.bookmark.BookmarkPreviewActivity;
import com.solvelin.wpcasa.bookmark.PageLoader;
import com.solvelin.wpcasa.bookmark.ScrollOffsetListener;
import com.solvelin.wpcasa.bookmark.ThumbGridFragment;
import com.solvelin.wpcasa.bookmarkutils.BuilderCallback;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.callback.comment.parser.BookmarkListParser;
import com.solvelin.wpcasa.net.task.FormatTask;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * The grid fragment calls the PageLoader and ScrollOffsetListener methods, the data manager calls
 * appendTo once it is given this activity as its URL formatter, and the list dialogs report
 * choices through onItemChosen.
 */
public class NewThumbListActivity extends LoginActivity implements
		AuthListener, PageLoader, ScrollOffsetListener, BuilderCallback {

	/**
	 * Shared data manager obtained per root category id; it holds the current load task, so
	 * starting a new load here replaces the task any earlier load registered.
	 */
	WallpaperDataManager thumbLoader;
	WpcasaApp app;
	String catId;
	String title;
	/**
	 * Total number of items as a decimal string, defaulting to "0"; pages hold 50 items each, and
	 * the value "0" hides the page menu item.
	 */
	private String pageCount;
	private String colorCode;
	private String colorId;
	private String excludeCatIds;
	String thumbCatId;
	private String date;
	/**
	 * Page numbers as strings, in the order they were loaded; entry i belongs to the i-th block of
	 * 50 grid items, which is how loadPageData and onScrollOffset index it.
	 */
	ArrayList<String> pageHistory;
	private String sortBy;
	/**
	 * Page of the latest request, counted from 1; in random mode it is the randomly picked page.
	 */
	int page;
	/**
	 * currentPos and previousPos are kept across recreation; when they differ, onCreateOptionsMenu
	 * resets the displayed page number to 1.
	 */
	int currentPos;
	int previousPos;
	/**
	 * Page number shown as "P.n" in the page menu item, updated as the grid scrolls.
	 */
	private int recPageNo;
	protected int gridCategory;
	protected ThumbGridFragment gridFragment;

	private int logoRes;
	/**
	 * True when more than ten full pages exist (pageCount / 50 > 10); only then is random sorting
	 * offered or kept.
	 */
	private boolean manyPages;
	private boolean randomMode;
	/**
	 * Set only for a SEARCH intent; title then holds the query, and the query is what gets
	 * URL-encoded into requests.
	 */
	private boolean searchMode;
	private boolean fromSearch;
	private boolean includeAnime;
	/**
	 * Column setting for the grid; 2, 3 and -3 map to the big, small and portrait titles, and in
	 * landscape it is computed from the screen width instead.
	 */
	private int thumbSize;
	
	/**
	 * Maps sort option names to order_by values; random maps to "recent" because random mode
	 * changes which page loads, not the order.
	 */
	private HashMap<String, String> sortKeys;
	private String categoryName;

	SharedPreferences prefs;
	
	private MenuItem pageItem;
	private MenuItem thumbSizeItem;
	private MenuItem sortItem;
	private ActionBar actionBar;
	
	private ActionBar.OnNavigationListener navListener = new RootCategoryNavigationListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The value 10 matches the grid_category argument given to the fragment and the last
		// argument given to each FormatTask.
		gridCategory = 10;
		setContentView(R.layout.empty);
		app = WpcasaApp.getInstance(this);

		Intent i = getIntent();

		if (i != null) {
			Bundle _b = i.getExtras();
			if (_b != null) {
				catId = _b.getString("_catid");
				logoRes = _b.getInt("_logo");
				title = _b.getString("_title");
				// getInt returns 0 when the extra is absent, so a missing logo falls back to the
				// launcher icon.
				if (logoRes == 0)
					logoRes = R.drawable.launcher;
				pageCount = _b.getString("_pageCnt");
				if (pageCount == null) {
					pageCount = "0";
				}
				colorCode = _b.getString("_colorCode");
				colorId = _b.getString("_colorId");
				thumbCatId = _b.getString("_thumb_catid");
				date = _b.getString("_date");
				categoryName = _b.getString("category_name");
			}
		}

		// A search intent turns the query into the title, tracks it with the locale appended, and
		// reads the search preferences, which default to true.
		if ("android.intent.action.SEARCH".equals(i.getAction())) {
			String query = i.getStringExtra(SearchManager.QUERY);
			String actionKey = query + "_"
					+ getResources().getConfiguration().locale;
			
			app.trackEvent("ui_action", "search/item", actionKey, 0L);
			title = query;
			searchMode = true;
			fromSearch = i.getBooleanExtra(
					"_KEY_MSG_FROM_BY_SEARCH_LIST", false);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			if (sp.getBoolean("search_save_history", true)) {
				SearchRecentSuggestions s = new SearchRecentSuggestions(this,
						MySuggestionProvider.authority,
						MySuggestionProvider.databaseMode);
				s.saveRecentQuery(query, null);
			}
			includeAnime = sp.getBoolean(
					"search_include_anime", true);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Registering this activity as URL formatter lets the data manager call appendTo for the
		// current request template.
		thumbLoader = WallpaperDataManager.getOrCreateInstance(getApplicationContext(), app.rootCatId);
		thumbLoader.setUrlFormatter(this);

		page = 1;
		currentPos = 0;
		previousPos = 0;
		recPageNo = 1;
		excludeCatIds = "";

		// Excluded categories are applied only under root category "0"; otherwise the empty string
		// adds nothing to the exclude parameter.
		if (app.rootCatId.equals("0")) {
			excludeCatIds = AppSettings.getSearchExcludes(prefs);
		}

		// Saved state overrides the intent extras, so page, pageHistory and random mode survive
		// recreation, and setUpGrid then skips the initial load because the history is not empty.
		if (savedInstanceState != null) {

			catId = savedInstanceState.getString("_catid");
			title = savedInstanceState.getString("_title");
			page = savedInstanceState.getInt("_page", 1);
			pageHistory = savedInstanceState.getStringArrayList("_pageHist");
			randomMode = savedInstanceState.getBoolean("_random");
			pageCount = savedInstanceState.getString("_pageCnt");
			thumbCatId = savedInstanceState.getString("_thumb_catid");
			date = savedInstanceState.getString("_date");
			previousPos = savedInstanceState.getInt("previous_pos");
			recPageNo = savedInstanceState.getInt("rec_page_no", 1);
			currentPos = savedInstanceState.getInt("current_pos");
			categoryName = savedInstanceState.getString("category_name");
		}

		if (pageHistory == null) {
			pageHistory = new ArrayList<String>();
		}

		if (sortKeys == null) {
			sortKeys = new HashMap<String, String>();
			sortKeys.put("recent_button", "recent");
			sortKeys.put("downloads", "download");
			sortKeys.put("popular_button", "set");
			sortKeys.put("color_button", "color");
			sortKeys.put("random_button", "recent");
		}
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(title);
		// For example pageCount "600" gives 600 / 50 = 12 > 10, so manyPages is true; "500" gives
		// 10 and is false; a non-numeric count is treated as "0", which later hides the page item.
		try {
			if ((Integer.parseInt(pageCount) / 50) > 10) {
				manyPages = true;
			} else {
				manyPages = false;
			}
		} catch (NumberFormatException e) {
			manyPages = false;
			pageCount = "0";
		}
		// Outside search, the popular and by-color titles force their own order, and any other
		// category reuses the last sort from preferences; a stored random sort without manyPages
		// falls to sortKeys.get("random_button"), which is "recent", with randomMode false.
		if (!searchMode) {
			if (title != null && title.equals(getString(R.string.cat_all_popular))) {
				sortBy = sortKeys.get("popular_button");
			} else if (title != null && title.equals(getString(R.string.cat_by_color))) {
				try {
					sortBy = sortKeys.get("color_button");
					ShapeDrawable bg = new ShapeDrawable(new RectShape());
					// Gradient from the category color down to black over 95 pixels; sortBy is set
					// before it, so a bad color code only loses the background when parseColor
					// throws and the catch logs it.
					bg.getPaint().setShader(new LinearGradient(0, 0, 0, 95, Color.parseColor("#" + colorCode), Color.parseColor("#000000"), Shader.TileMode.MIRROR));
					actionBar.setBackgroundDrawable(bg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String last_sort = prefs.getString("_last_used_sortby_new_", "recent_button");
				if (last_sort.equals("random_button") && manyPages) {
					sortBy = sortKeys.get("random_button");
					randomMode = true;
					prefs.edit().putString("_last_used_sortby_new_", "random_button").commit();
				} else {
					randomMode = false;
					sortBy = sortKeys.get(last_sort);
					prefs.edit().putString("_last_used_sortby_new_", last_sort).commit();
				}
			}
		}
		
		// The grid is set up before the date navigation, and setUpGrid may already start the first
		// page load.
		setUpGrid();
		if(thumbCatId != null && thumbCatId.equals("by_date") && app.dateNavigationEnabled) {
			setUpRootCategoryNavigation();
		}
		
		// Screens are tracked only on a fresh, non-search start, so rotation does not count a
		// second view.
		if(savedInstanceState == null && !"android.intent.action.SEARCH".equals(i.getAction())) {
			if(getString(R.string.cat_editor_collection).equals(categoryName)) {
				app.trackScreen(String.format("/grid/collection/%s", catId));
			} else {
				app.trackScreen(String.format("/grid/cat/%1s/%1s", catId, sortBy));
			}
		}
	}

	protected void setUpGrid() {
		Resources r = getResources();
		Configuration conf = r.getConfiguration();
		// In portrait the column count comes from the "thumb_size" preference, which onItemChosen
		// writes as a number string.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbSize = WallpaperUtils.getGridColumns(r.getDisplayMetrics().widthPixels);
		} else {
			thumbSize = Integer.parseInt(prefs.getString("thumb_size", "2"));
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After recreation the fragment is found by its tag and reused; arguments are only set on
		// a newly created fragment.
		gridFragment = (ThumbGridFragment) getSupportFragmentManager().findFragmentByTag(
				"thumb_grid");
		if (gridFragment == null) {
			gridFragment = new ThumbGridFragment();
			Bundle b = new Bundle();
			b.putString("preview_activity",
					BookmarkPreviewActivity.class.getName());
			b.putInt("grid_category", 10);
			b.putInt("colums", thumbSize);
			b.putString("Admob_id", app.bannerAdUnitId);
			b.putString("thumb_dir", "temp");
			gridFragment.setArguments(b);
			ft.replace(R.id.empty, gridFragment, "thumb_grid");
			ft.commit();
			// Run it now, so that a second call during onCreate finds this grid by its tag.
			fm.executePendingTransactions();
		}

		// The page loader and scroll listener are set on every call, whether the fragment is new
		// or was found by tag.
		gridFragment.setPageLoader(this);
		gridFragment.setScrollListener(this);

		if (thumbCatId != null && thumbCatId.equals("by_date")) {
			gridFragment.setScrollListener(this);
		}

		// The first page is requested only when nothing was restored; after recreation page or
		// pageHistory already carry the loaded state.
		if (page == 1 && pageHistory.size() == 0) {
			onPageNeeded(1);
		}
	}

	protected void setUpRootCategoryNavigation() {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// The by-date grid remembers its selected root category under a separate key from the
		// other grids.
		int _root_cat_position = prefs.getInt("last_visited_root_cat", 0);
		if (thumbCatId != null && thumbCatId.equals("by_date")) {
			_root_cat_position = prefs.getInt("last_visited_root_cat999", 0);
		}

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		String[] navItems = getResources().getStringArray(
				R.array.root_cat_name);
		NavigationSpinnerAdapter adapter = new NavigationSpinnerAdapter(
				this, navItems) {
			public boolean isEnabled(int position) {
				return true;
			}
		};

		// The callbacks are set before the saved position is selected, so the listener is in place
		// when that selection is made.
		actionBar.setListNavigationCallbacks(adapter, navListener);
		actionBar.setSelectedNavigationItem(_root_cat_position);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thumbs, menu);

		pageItem = menu.findItem(R.id.action_page);
		thumbSizeItem = menu.findItem(R.id.action_thumbsize);
		sortItem = menu.findItem(R.id.action_sort);

		// A changed position since the last menu build resets the shown page to 1; previousPos is
		// then synced so the next build compares against this one.
		if (currentPos != previousPos) {
			recPageNo = 1;
		}

		pageItem.setTitle("P." + recPageNo);
		previousPos = currentPos;

		MenuItem action_share = menu.findItem(R.id.action_share);
		if(getString(R.string.cat_editor_collection).equals(categoryName)) {
			action_share.setVisible(true);
		} else {
			action_share.setVisible(false);	
		}
		
		// The sort title follows the same order of cases as onCreate: search and collections hide
		// sort, popular and color have fixed titles, others show the stored choice.
		if (searchMode || getString(R.string.cat_editor_collection).equals(categoryName)) {
			sortItem.setVisible(false);
		} else if (title != null && title.equals(getString(R.string.cat_all_popular))) {
			sortItem.setTitle(getString(R.string.popular_button));
		} else if (title != null && title.equals(getString(R.string.cat_by_color))) {
			sortItem.setTitle(getString(R.string.color_button));
		} else {
			// The by-date grid hides sort, and hides the page item too once previousPos is
			// nonzero.
			if (thumbCatId != null && thumbCatId.equals("by_date")) {
				sortItem.setVisible(false);
				if (previousPos != 0) {
					pageItem.setVisible(false);
				} else {
					pageItem.setVisible(true);
				}
			} else {
				String last_sort = prefs.getString("_last_used_sortby_new_", "recent_button");
				// Random sort with many pages hides the page item, because pages are picked at
				// random and a page number would not apply.
				if (last_sort.equals("random_button") && manyPages) {
					pageItem.setVisible(false);
					sortItem.setTitle(getString(R.string.random_button));
					randomMode = true;
				} else if (last_sort.equals("random_button")) {
					sortItem.setTitle(getString(R.string.recent_button));
				} else {
					// The stored sort name is used as a string resource name; for example
					// "downloads" is looked up as R.string.downloads by getIdentifier.
					int sortStringKey = getStringResId(last_sort);
					sortItem.setTitle(getString(sortStringKey));
				}
			}
		}

		MenuItem action_search = menu.findItem(R.id.action_search);
		action_search.setVisible(false);
		
		MenuItem _refresh = menu.findItem(R.id.menu_refresh);
		_refresh.setVisible(false);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			pageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		Resources r = getResources();
		Configuration conf = r.getConfiguration();
		// In landscape the column count depends on screen width, so the thumb size item is hidden
		// and any open column dialog, found by its tag, is dismissed.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbSizeItem.setVisible(false);
			AlertDialogFragment frag = (AlertDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("switch_grid_column");
			if (frag != null && frag.isAdded()) {
				frag.dismiss();
			}
		}

		// Applied after the cases above so a random mode set elsewhere still hides paging and
		// shows the random title.
		if (randomMode) {
			pageItem.setVisible(false);
			sortItem.setTitle(getString(R.string.random_button));
		}

		if (thumbSize == 3) {
			thumbSizeItem.setTitle(R.string.button_thumbsize_small);
		} else if (thumbSize == 2) {
			thumbSizeItem.setTitle(R.string.button_thumbsize_big);
		} else if (thumbSize == -3) {
			thumbSizeItem
					.setTitle(R.string.button_thumbsize_portrait);
		}

		// A count of "0" means no page list can be built, so the page picker is hidden.
		if (pageCount.equals("0")) {
			pageItem.setVisible(false);
		}

		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Each list dialog carries a menu key string that onItemChosen compares to route the
		// choice; the column dialog's tag is the one onCreateOptionsMenu looks for in landscape.
		if (id == R.id.action_page) {
			AlertDialogFragment dialog = AlertDialogFragment
					.newListInstance("2131165470",
							getString(R.string.dialog_go_to_page),
							getPageOptions(), true);
			dialog.setListener(this);
			if (!dialog.isAdded()) {
				dialog.show(getSupportFragmentManager(), "_page");
			}
		} else if (id == R.id.action_thumbsize) {
			String[] entries = new String[] {
					getString(R.string.button_thumbsize_big),
					getString(R.string.button_thumbsize_small),
					getString(R.string.button_thumbsize_portrait) };
			AlertDialogFragment dialog = AlertDialogFragment
					.newListInstance("2131165471",
							getString(R.string.pref_title_thumb_size),
							entries, true);
			dialog.setListener(this);
			if (!dialog.isAdded()) {
				dialog.show(getSupportFragmentManager(),
						"switch_grid_column");
			}

		} else if (id == R.id.action_sort) {
			AlertDialogFragment dialog = AlertDialogFragment
					.newListInstance("2131165451",
							getString(R.string.dialog_sort_by),
							getSortOptions(), true);
			dialog.setListener(this);
			if (!dialog.isAdded()) {
				dialog.show(getSupportFragmentManager(), "_sort_by");
			}
		} else if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_settings) {

			Intent i = new Intent();
			i.setClassName(this, MyPreferenceActivity.class.getName());
			startActivityForResult(i, 4);
		} else if (id == R.id.menu_get_free_app) {

			app.trackEvent("ui_action", "more_free_apps",
					getAccountId(), 0L);
			showInterstitialAd("interstitial_ad");
		} else if (id == R.id.action_share) {

			// Sharing builds a collection link from catId and sends it as plain text with the
			// title as subject.
			String _url = String.format("http://www.pictures.example/collections/show/%s", catId);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + _url);
			startActivity(Intent.createChooser(intent, getText(R.string.menu_share)));
			app.trackEvent("ui_action", "share_collection", catId + "_" + getAccountId(), 0L);
		}
		return true;
	}

	private void showInterstitialAd(String adAck) {
		if (adAck.equals("interstitial_ad")) {
			AppBrain.init(this);
			AppBrain.getAds().showInterstitial(this);
		}
	}

	private int getStringResId(String name) {
		return getResources().getIdentifier(name, "string",
				getApplicationContext().getPackageName());
	}

	/**
	 * Both non-color cases use the sort_popular array; the random option is appended last and only
	 * when manyPages, so list positions line up with the items array in onItemChosen.
	 */
	private String[] getSortOptions() {
		String[] sortOptions;
		ArrayList<String> listOptions = new ArrayList<String>();
		if (title.equals(getString(R.string.cat_all_popular))) {
			sortOptions = getResources().getStringArray(R.array.sort_popular);
			for (String sort : sortOptions) {
				listOptions.add(sort);
			}
		} else if (title.equals(getString(R.string.cat_by_color))) {
			sortOptions = getResources().getStringArray(R.array.sort_color);
			for (String sort : sortOptions) {
				listOptions.add(sort);
			}
		} else {
			sortOptions = getResources().getStringArray(R.array.sort_popular);
			for (String sort : sortOptions) {
				listOptions.add(sort);
			}
		}
		if (manyPages) {
			listOptions.add(getString(R.string.random_button));
		}
		String[] items = listOptions.toArray(new String[1]);
		return items;
	}

	/**
	 * For example pageCount "120" gives ceil(120 / 50.0) = 3 and the options "1", "2", "3"; the
	 * partly filled last page is included.
	 */
	private String[] getPageOptions() {
		ArrayList<String> items = new ArrayList<String>();
		// 50 items per page
		int count = (int) Math.ceil(Integer.parseInt(pageCount) / 50.0);
		for (int i = 1; i <= count; i++) {
			items.add("" + i);
		}
		return items.toArray(new String[1]);
	}

	@Override
	public void onNeutralClick(String status) {
	}

	/** The search title, URL-encoded for the search URL's search_string. */
	private String encodedTitle() {
		String query = new String();
		try {
			query = URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return query;
	}

	@Override
	public void appendTo(StringBuilder sb) {
		// The page slot is filled with the literal "%1s", so the stored template still has a page
		// placeholder for the data manager to fill in later. The other fields are substituted now,
		// in the same order of cases as onPageNeeded loads them.
		if (searchMode) {
			String query = encodedTitle();
			// The encoded query's "%" are doubled, since the data manager formats this template.
			sb.append(String.format("http://cdn.pictures.example/search/items?page=%s&sorder_by=recent&lang=%s&from_list=%s&Rootcatid=%s&search_string=%s&exclude_cat_ids="
					+ excludeCatIds, "%1s", Locale.getDefault().toString(), fromSearch ? "1" : "0",
					app.rootCatId, query.replace("%", "%%")));
		} else if (title.equals(getString(R.string.cat_all_popular))) {
			sb.append(String.format(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
					"%1s", catId, sortBy, excludeCatIds));
		} else if (title.equals(getString(R.string.cat_by_color))) {
			sb.append(String.format(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&color=%s&exclude_cat_ids=%s",
					"%1s", catId, sortBy, colorId, excludeCatIds));
		} else {
			// The by-date grid always orders by recent and adds its date, whatever sortBy holds.
			if (thumbCatId != null && thumbCatId.equals("by_date")) {
				String sort = "recent";
				sb.append(String
						.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&add_date=%s&exclude_cat_ids=%s",
								"%1s", catId, sort,
								date, excludeCatIds));
			} else if (getString(R.string.cat_editor_collection).equals(categoryName)) {
				sb.append(String.format("http://cdn.pictures.example/grid?page=%s&collection_id=%s", "%1s", catId));
			} else {
				sb.append(String
						.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
								"%1s", catId, sortBy, excludeCatIds));
			}
		}
	}

	@Override
	public void onResult(String menuKey, String optionId) {
	}
	
	@Override
	public void onItemChosen(String menuKey, int position, String optionId) {
		// Position 0 selects 2 columns, 1 selects 3, and 2 selects -3 for portrait; the value is
		// stored as "thumb_size" so portrait grids reopen with it.
		if (menuKey.equals("2131165471")) {
			if (position == 0) {
				thumbSize = 2;
				thumbSizeItem.setTitle(R.string.button_thumbsize_big);
			} else if (position == 1) {
				thumbSize = 3;
				thumbSizeItem.setTitle(R.string.button_thumbsize_small);

			} else if (position == 2) {
				thumbSize = -3;
				thumbSizeItem.setTitle(R.string.button_thumbsize_portrait);
			}

			pageItem.setTitle("P.1");
			gridFragment.setColumns(thumbSize);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("thumb_size", thumbSize + "");
			editor.commit();
		} else if (menuKey.equals("2131165451")) {
			// Positions must match the order of getSortOptions; for example position 3 gives
			// "random_button", whose order_by is "recent", and random mode is set by comparing the
			// chosen label to the random string.
			String[] items = new String[] { "downloads", "popular_button",
					"recent_button", "random_button" };
			// The fragment history and items are cleared and page reset before onPageNeeded, so
			// the new first page lands at index 0 of pageHistory.
			gridFragment.clearPageHistory();
			sortBy = sortKeys.get(items[position]);
			app.trackScreen(String.format("/grid/cat/%1s/%1s", catId, sortBy));

			if (optionId.equals(getString(R.string.random_button))) {
				randomMode = true;
				pageItem.setVisible(false);
				sortItem.setTitle(getString(R.string.random_button));
				prefs.edit().putBoolean("_random_mode", randomMode).commit();
			} else {
				randomMode = false;
				pageItem.setVisible(true);
				pageItem.setTitle("P.1");
				sortItem.setTitle(optionId);
				prefs.edit().putBoolean("_random_mode", randomMode).commit();
			}
			gridFragment.clearItems();
			page = 1;
			gridFragment.setPage(page);
			pageHistory.clear();
			onPageNeeded(page);

			// The chosen sort is remembered only for ordinary categories, since popular and color
			// grids force their own order.
			if (!title.equals(getString(R.string.cat_all_popular))
					&& !title.equals(getString(R.string.cat_by_color))) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("_last_used_sortby_new_", items[position]);
				editor.commit();
			}

		} else if (menuKey.equals("2131165470")) {
			gridFragment.clearPageHistory();
			// The page option's label is the page number itself, as built by getPageOptions.
			int newPage = Integer.parseInt(optionId);
			pageItem.setTitle("P." + newPage);
			page = newPage;
			pageHistory.clear();
			gridFragment.clearItems();
			gridFragment.setPage(page);
			onPageNeeded(page);
		}
	}

	@Override
	public void onPageNeeded(int pageToLoad) {
		// Random mode is written to preferences on every load.
		prefs.edit().putBoolean("_random_mode", randomMode).commit();

		// In random mode the requested page is ignored and replaced with a random one, which is
		// still recorded in pageHistory so loadPageData can find it.
		if (randomMode) {
			page = pickRandomPage();
			pageHistory.add(page + "");
			pageToLoad = page;
			gridFragment.setPage(pageToLoad);
		} else {
			pageHistory.add(pageToLoad + "");
			page = pageToLoad;
			gridFragment.setPage(pageToLoad);
		}

		// Cancelling the data manager's earlier task keeps only one load running for this grid at
		// a time.
		AsyncTask _task = thumbLoader.getTask();
		if (_task != null) {
			_task.cancel(true);
		}

		// The template is passed with its values as separate execute arguments, page first, and
		// the grid fragment receives the parsed result.
		FormatTask _t = new FormatTask<BookmarkListParser>(BookmarkListParser.class, getApplicationContext(), app.rootCatId, 10);
		thumbLoader.setTask(_t);
		_t.setListener(gridFragment);
		if (searchMode) {
			String query = encodedTitle();

			String url = "http://cdn.pictures.example/search/items?page=%s&sorder_by=recent&lang=%s&from_list=%s&Rootcatid=%s&search_string=%s&exclude_cat_ids="
					+ excludeCatIds;

			_t.execute(url, "" + pageToLoad, Locale.getDefault().toString(),
					fromSearch ? "1" : "0", app.rootCatId, query);

			// Cache url
			String _cache_url = String
					.format("http://cdn.pictures.example/search/items?page=%s&sorder_by=recent&lang=%s&from_list=%s&Rootcatid=%s&search_string=%s&exclude_cat_ids="
							+ excludeCatIds,
							"%1s", Locale.getDefault().toString(), fromSearch ? "1"
									: "0", app.rootCatId, query);
			prefs.edit().putString("_cache_url", _cache_url).commit();

		} else if (title.equals(getString(R.string.cat_all_popular))) {
			_t.execute(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
					pageToLoad + "", catId, sortBy, excludeCatIds);

			// Cache url
			String _cache_url = String.format(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
					"%1s", catId, sortBy, excludeCatIds);
			prefs.edit().putString("_cache_url", _cache_url).commit();

		} else if (title.equals(getString(R.string.cat_by_color))) {
			_t.execute(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&color=%s&exclude_cat_ids=%s",
					pageToLoad + "", catId, sortBy, colorId, excludeCatIds);

			// Cache url
			String _cache_url = String
					.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&color=%s&exclude_cat_ids=%s",
							"%1s", catId, sortBy, colorId, excludeCatIds);
			prefs.edit().putString("_cache_url", _cache_url).commit();

		} else if (thumbCatId != null && thumbCatId.equals("by_date")) {
			// The date grid always requests recent order, matching appendTo.
			String sort = "recent";
			_t.execute(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&add_date=%s&exclude_cat_ids=%s",
					pageToLoad + "", catId, sort, date, excludeCatIds);

			// Cache url
			String _cache_url = String
					.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&add_date=%s&exclude_cat_ids=%s",
							"%1s", catId, sort, date, excludeCatIds);
			prefs.edit().putString("_cache_url", _cache_url).commit();
		} else if(getString(R.string.cat_editor_collection).equals(categoryName)) {
			_t.execute("http://cdn.pictures.example/grid?page=%s&collection_id=%s", pageToLoad + "", catId);

			// Cache url
			String _cache_url = String
					.format("http://cdn.pictures.example/grid?page=%s&collection_id=%s",
							"%1s", catId);
			prefs.edit().putString("_cache_url", _cache_url).commit();
		} else {
			_t.execute(
					"http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
					pageToLoad + "", catId, sortBy, excludeCatIds);

			// Cache url
			String _cache_url = String
					.format("http://cdn.pictures.example/grid?page=%s&cat=%s&order_by=%s&exclude_cat_ids=%s",
							"%1s", catId, sortBy, excludeCatIds);
			prefs.edit().putString("_cache_url", _cache_url).commit();

		}
	}

	private int pickRandomPage() {
		// For example pageCount "620" gives 12 full pages, max = 12, nextInt(12) yields 0 to 11,
		// and adding 1 gives pages 1 to 12; items on the partly filled page 13 are never picked.
		int pageCount = Integer.parseInt(this.pageCount) / 50;
		int min = 1;
		int max = pageCount - min + 1;
		Random r = new Random();
		return r.nextInt(max) + min;
	}

	@Override
	public void onScrollOffset(int offset) {
		// The menu may not be built yet, and with no loaded page there is nothing to show.
		if (pageItem == null || pageHistory.isEmpty()) {
			return;
		}
		// The scroll offset is used as an index into pageHistory, so the title shows the page of
		// the block currently on screen; random mode and a hidden page item skip this.
		if (!randomMode && offset < pageHistory.size() && pageItem.isVisible()) {
			recPageNo = Integer.parseInt(pageHistory.get(offset));
			pageItem.setTitle("P." + recPageNo);
		}
	}

	@Override
	public void onPositiveClick(String info) {
	}

	@Override
	public void onNegativeClick(String message) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys mirror those onCreate reads back from saved state.
		outState.putString("_catid", catId);
		outState.putString("_title", title);
		outState.putInt("_page", page);
		outState.putStringArrayList("_pageHist", pageHistory);
		outState.putBoolean("_random", randomMode);
		outState.putString("_pageCnt", pageCount);
        outState.putString("_colorId", colorId);
        outState.putString("_colorCode", colorCode);
        outState.putString("_thumb_catid", thumbCatId);
		outState.putString("_date", date);
		outState.putInt("previous_pos", previousPos);
		outState.putInt("rec_page_no", recPageNo);
		outState.putInt("current_pos", currentPos);
		outState.putString("category_name", categoryName);
	}

	@Override
	public void loadPageData(int page, int pos, String fileHash) {
		// Only items whose fileHash the data manager has not cached are fetched.
		if (!thumbLoader.isCached(fileHash)) {
			if (randomMode) {
				// In random mode items come in blocks of 50 per random page, so pos / 50 picks the
				// history entry; for example pos 57 gives index 1, the second random page loaded.
				int index = pos / 50;
				String anchorPage = String.valueOf(pageHistory.get(index));
				thumbLoader.fetchPageByIndex(page, anchorPage, fileHash, null);
			} else {
				// In sequential mode the loaded pages follow the first one in pageHistory, so this is
				// the absolute item index across the category. For example, a grid that started at
				// page 3 and pos 57 give (3 - 1) * 50 + 57 = 157.
				int index = (Integer.parseInt(pageHistory.get(0)) - 1) * 50 + pos;
				thumbLoader.fetchPage(page, index, fileHash, null);
			}
		}
	}
}
