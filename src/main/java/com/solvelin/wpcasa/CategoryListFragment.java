/*
 * Shows one level of a category browser as a list or a grid, sharing its fields with
 * CategoryAdapter, which reads them while drawing rows. setArguments copies the arguments into
 * fields. onCreate then restores saved state, reads the sort and grid preferences, and sets up the
 * adapter, grid sizing and image loader. onActivityCreated shows a restored list, builds the
 * search periods, or adds a headless CategoryFragment whose onCategoriesLoaded callback fills the
 * list, adds extra entries and calls refreshViews. Taps open a thumbnail, comment or crop screen,
 * or go to the host's ItemActionListener to drill down.
 */
package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoadListener;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.comment.CommentActivity;
import com.solvelin.wpcasa.exception.PreviewException;
import com.solvelin.wpcasa.exception.ThumbDownloadException;
import com.solvelin.wpcasa.imagecrop.CropGridActivity;
import com.solvelin.wpcasa.util.Category;

import java.util.ArrayList;
import java.util.Collections;

public class CategoryListFragment extends Fragment implements
		AdapterView.OnItemClickListener, ImageLoadListener, CategoryListener {

	/**
	 * Built-in root menu entries, each {drawable id, string id}. onCategoriesLoaded turns a row
	 * into a Category whose id is the drawable id as text and whose name is the string.
	 * onItemClick recognises a tapped entry by comparing its name with these strings, so both
	 * methods rely on the row indices noted in the trailing comments.
	 */
	private static final int[][] CATEGORY_ENTRIES = {
		{ R.drawable.ic_editor_choice,	// 0
				R.string.cat_editor_collection }, 
		{ R.drawable.ic_bydownload,		// 1
				R.string.cat_all_popular },
		{ R.drawable.ic_bydate,			// 2
				R.string.cat_by_date },
		{ R.drawable.ic_usersbookmarks,	// 3
				R.string.cat_by_users_bookmarks }, 
		{ R.drawable.ic_bycomment,		// 4
				R.string.title_latest_comment },
		{ R.drawable.ic_upload,			// 5
				R.string.title_community_upload }, 
		{ R.drawable.ic_action_community_crop,
				// 6
				R.string.title_community_crop },
		{ R.drawable.ic_crop,			// 7
				R.string.title_crop_contribution },
		{ R.drawable.ic_search,			// 8
				R.string.cat_by_search },
		{ R.drawable.ic_bycolor,		// 9
				R.string.cat_by_color }
	};

	/**
	 * Fixed rows of the search list, each {day count, label string}; the day count becomes both
	 * the id and the item count of a row, e.g. {7, last week} gives id "7" and count "7".
	 */
	private static final int[][] SEARCH_PERIODS = {
			{ 2, R.string.by_search_today },
			{ 7, R.string.by_search_last_week },
			{ 30, R.string.by_search_last_month },
			{ 365, R.string.by_search_all_time } };

	private CategoryAdapter adapter;

	private RelativeLayout loadingLayout;

	private ListView listView;

	private GridView categoryGrid;

	/**
	 * Square columnWidth-by-columnWidth params that the adapter applies to every grid cell icon;
	 * created in onCreateView.
	 */
	RelativeLayout.LayoutParams gridItemLayoutParams;

	ImageLoader imageLoader;

	/**
	 * Id of the category this browser started from; the value "0" marks the main menu.
	 */
	String rootCatId;

	/**
	 * Id of the category whose children are listed, or one of the special ids by_date, by_color,
	 * by_search and by_search_day, which switch how rows are loaded, drawn and tapped.
	 */
	String curCatId;

	/**
	 * Item count from the arguments. It fills the prepended "all" row, serves as the page count
	 * for the popular list, and is passed as the day count when loading a by_search_day list.
	 */
	private String itemCount;

	private String subcategory;

	/**
	 * Depth of this list; 0 is the root, which always uses list rows and is the only level that
	 * gets the built-in entries.
	 */
	int curLevel;

	/**
	 * Number of built-in entries at the head of the root list; the adapter gives exactly those
	 * rows the parsed drawable icon and the root background.
	 */
	int rootCatItemCount;

	/**
	 * From the catlist_gridview preference (default true), forced off for the search lists in
	 * onCreate.
	 */
	boolean useGrid;

	/**
	 * When false, loaded sub-level lists are shown in reverse of the loaded order; read from
	 * catlist_sortby, default true.
	 */
	private boolean sortBy;

	/**
	 * The host activity when it implements ItemActionListener, else null, in which case the taps
	 * that need it do nothing.
	 */
	private ItemActionListener listener;

	private int columnWidth;

	/**
	 * Shared with the adapter, which reads it on every getView; onCreate guarantees it is
	 * non-null.
	 */
	ArrayList<Category> categories;

	private int numColumns;

	/**
	 * Headless loader added in onActivityCreated; kept so onDetach can drop its listener.
	 */
	private CategoryFragment categoryLoader;

	public CategoryListFragment() {
	}

	/**
	 * Stores values under the same keys that setArguments and onSaveInstanceState use; this
	 * variant leaves subcategory unset, so loading goes through the id-based loaders.
	 */
	public static CategoryListFragment newInstance(int level, String rootCatId,
			String catId, String itemCount) {
		CategoryListFragment f = new CategoryListFragment();

		// Supply level input as an argument.
		Bundle args = new Bundle();
		args.putInt("cur_level", level);
		args.putString("root_cat_id", rootCatId);
		args.putString("cur_cat_id", catId);
		args.putString("item_count", itemCount);
		f.setArguments(args);

		return f;
	}

	/**
	 * A non-empty subCat makes onActivityCreated load through CategoryFragment.newFromString
	 * instead.
	 */
	public static CategoryListFragment newInstance(int level, String rootCatId,
			String catId, String itemCount, String subCat) {
		CategoryListFragment f = new CategoryListFragment();

		// Supply level input as an argument.
		Bundle args = new Bundle();
		args.putInt("cur_level", level);
		args.putString("root_cat_id", rootCatId);
		args.putString("cur_cat_id", catId);
		args.putString("item_count", itemCount);
		args.putString("subcategory", subCat);
		f.setArguments(args);

		return f;
	}

	/**
	 * Hides the loading panel, shows only the view for the current mode and binds the adapter to
	 * it. The grid is never used at level 0, matching the adapter's own check so the view type and
	 * row type agree.
	 */
	private void refreshViews() {
		loadingLayout.setVisibility(View.INVISIBLE);
		if (useGrid && (curLevel != 0)) {
			categoryGrid.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			categoryGrid.setAdapter(adapter);
		} else {
			listView.setVisibility(View.VISIBLE);
			categoryGrid.setVisibility(View.INVISIBLE);
			listView.setAdapter(adapter);
		}
		// Invalidating makes the attached view rebuild its rows from the current list.
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public void onPreviewError(PreviewException e, String postUrl) {
		// Only thumbnail download failures are reported, as the exception name followed by the
		// URL.
		if (!(e instanceof ThumbDownloadException)) {
			return;
		}

		final String content = e.getExceptionName() + ", " + postUrl;
		WpcasaApp.getInstance(getActivity()).trackException(content);
	}

	@Override
	public void onCategoriesLoaded(String catId, ArrayList<Category> categories) {
		// Results for any other id come from a loader for a different category and are ignored.
		if (!catId.equals(curCatId)) {
			return;
		}
		// A null result leaves the current list untouched, hides the spinner and shows a toast.
		if (null == categories) {
			loadingLayout.setVisibility(View.INVISIBLE);

			Toast.makeText(getActivity(), R.string.toast_no_records, Toast.LENGTH_SHORT).show();
			return;
		}

		// The root level and the dated, colour and search-period lists keep the loaded order.
		if (!sortBy && (curLevel != 0) && !curCatId.equals("by_date")
				&& !curCatId.equals("by_color")
				&& !curCatId.equals("by_search_day")) {
			// reverse the loaded order unless the sort preference is set
			Collections.reverse(categories);
		}

		this.categories = categories;
		// At a browser's root (level 0 with the current id equal to the root id), the enabled
		// built-in entries are inserted ahead of the loaded categories in table order. Each flag
		// on the app instance hides one entry. With two entries disabled, eight are inserted at
		// positions 0 to 7 and rootCatItemCount becomes 8.
		if (curLevel == 0) {
			if (curCatId.equals(rootCatId)) {
				WpcasaApp app = WpcasaApp.getInstance(getActivity());
				int index = 0;
				for (int i = 0, size = CATEGORY_ENTRIES.length; i < size; ++i) {
					// popular item is always visible
					if ((0 == i) && !app.rssEnabled) {
						continue;
					}

					if ((2 == i) && !app.pushEnabled) {
						continue;
					}
					
					if ((3 == i) && !app.avatarEnabled) {
						continue;
					}

					if ((4 == i) && !app.downloadEnabled) {
						continue;
					}

					if ((5 == i) && !app.categoryEnabled) {
						continue;
					}

					if ((6 == i) && !app.janrainEnabled) {
						continue;
					}

					if ((7 == i) && !app.previewEnabled) {
						continue;
					}

					if ((8 == i) && !app.searchEnabled) {
						continue;
					}
					
					if ((9 == i) && !app.bookmarksEnabled) {
						continue;
					}

					Category category = new Category();
					category.setId("" + CATEGORY_ENTRIES[i][0]);
					category.setName(getString(CATEGORY_ENTRIES[i][1]));
					// Empty label, subtitle and count keep these rows plain in the adapter, and
					// the empty subcategory makes onItemClick treat them as entries matched by
					// name.
					category.setLabel("");
					category.setSubcategory("");
					category.setSubtitle("");
					category.setItemCount("");

					this.categories.add(index, category);
					++index;
				}

				rootCatItemCount = index;
			}
		} else if (!curCatId.equals(rootCatId)
				&& !curCatId.equals("by_date")
				&& !curCatId.equals("by_color")
				&& !curCatId.equals("by_search_day")) {
			Category category = new Category();
			category.setId(curCatId);
			category.setName(getString(R.string.cat_all_label));
			category.setLabel("");
			category.setSubcategory("");
			category.setSubtitle("");
			category.setItemCount(itemCount);

			this.categories.add(0, category);
		}

		refreshViews();
	}

	/**
	 * Reverses the list, then moves its last item to the front, so the first row stays first and
	 * the rest are reversed: [A, B, C] becomes [C, B, A] and then [A, C, B]. On an empty list
	 * nothing changes and false is returned.
	 */
	public boolean rotateCategories(boolean down) {
		boolean result = false;

		if (0 < categories.size()) {
			Collections.reverse(categories);
			
			int last = categories.size() - 1;
			Category category = categories.get(last);
			categories.remove(last);
			
			categories.add(0, category);

			adapter.notifyDataSetChanged();

			result = true;
		}

		return result;
	}

	/**
	 * Ignored at the root level (curLevel 0 or below), which always uses list rows.
	 */
	public void setGridMode(boolean gridMode) {
		if (0 >= curLevel) {
			return;
		}

		useGrid = gridMode;
		refreshViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A non-empty list here was restored in onCreate, so it is shown without loading again.
		if (0 < categories.size()) {
			refreshViews();
		} else if (curCatId.equals("by_search")) {
			for (int i = 0; i < SEARCH_PERIODS.length; ++i) {
				Category cat = new Category();
				cat.setId("" + SEARCH_PERIODS[i][0]);
				cat.setName("by_search_day");
				cat.setItemCount("" + SEARCH_PERIODS[i][0]);
				cat.setLabel(getString(SEARCH_PERIODS[i][1]));
				cat.setSubcategory("");
				cat.setSubtitle("");

				categories.add(cat);
			}
			refreshViews();
		} else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Without a subcategory the loader kind is chosen by the current id, and each kind is
			// added under its own tag.
			if (TextUtils.isEmpty(subcategory)) {
				if (curCatId.equals("by_date")) {
					categoryLoader = CategoryFragment.newCatByDate(curCatId);
					ft.add(categoryLoader, "load_cat_by_date");
				} else if (curCatId.equals("by_color")) {
					categoryLoader = CategoryFragment.newCatByColor(curCatId);
					ft.add(categoryLoader, "load_cat_by_color");
				} else if (curCatId.equals("by_search_day")) {
					categoryLoader = CategoryFragment.newCatBySearchDays(
							curCatId, itemCount);
					ft.add(categoryLoader, "load_cat_by_searchdays");
				} else {
					categoryLoader = CategoryFragment.newFromExternal(curCatId);
					ft.add(categoryLoader, "load_from_external");
				}
			} else {
				categoryLoader = CategoryFragment.newFromString(curCatId,
						subcategory);
				ft.add(categoryLoader, "load_from_string");
			}
			// The listener is set before commit so the loader's result reaches onCategoriesLoaded;
			// commitAllowingStateLoss lets the add go ahead even after the activity has saved its
			// state.
			categoryLoader.setListener(this);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ItemActionListener) {
			listener = (ItemActionListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state, when present, overrides the values that setArguments copied from the
		// arguments; subcategory is not part of the saved state.
		rootCatItemCount = 0;
		if (null != savedInstanceState) {
			curLevel = savedInstanceState.getInt("cur_level");
			rootCatId = savedInstanceState.getString("root_cat_id");
			curCatId = savedInstanceState.getString("cur_cat_id");
			itemCount = savedInstanceState.getString("item_count");

			categories = savedInstanceState.getParcelableArrayList("cat_listarray");
			rootCatItemCount = savedInstanceState.getInt("root_cat_item_count");
		}

		// curCatId must be non-null by now, coming from setArguments or saved state, because the
		// checks below call equals on it.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sortBy = settings.getBoolean("catlist_sortby", true);
		useGrid = settings.getBoolean("catlist_gridview", true);

		// fallback to list view for 'search' and 'by_search_day'
		if (curCatId.equals("by_search") || curCatId.equals("by_search_day")) {
			useGrid = false;
		}

		// Columns: 2 by default and 3 for colours in portrait; in landscape, 4 for most lists and
		// 5 for colours.
		numColumns = 2;
		Resources res = getResources();
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// more columns in landscape mode
			if (curCatId.equals("by_color")) {
				numColumns = 5;
			} else {
				numColumns = 4;
			}
		} else {
			// colors get three columns, everything else keeps two
			if (curCatId.equals("by_color")) {
				numColumns = 3;
			}
		}

		// Each column gets an equal share of the screen width, e.g. 1080 px in portrait for
		// colours gives 3 columns of 360 px; the same value sizes the square grid icons.
		columnWidth = res.getDisplayMetrics().widthPixels / numColumns;
		adapter = new CategoryAdapter(this);
		// Keeps the adapter's list non-null when nothing was restored.
		if (null == categories) {
			categories = new ArrayList<Category>();
		}

		// One loader per fragment, with the dummy category drawable as placeholder and this
		// fragment as its listener; onPause and onResume pause and restart it.
		imageLoader = new ImageLoader(getActivity());
		imageLoader.setFadeIn(false);
		imageLoader.setLoadMode(2);
		imageLoader.setPaused(false);
		imageLoader.setListener(this);
		imageLoader.setLoadingImage(R.drawable.ic_cat_dummy);
		ImageCacheConfig config = new ImageCacheConfig("category",
				5227520);
		// The memory cache gets a third of the memory class in megabytes, e.g. a class of 48 gives
		// 48 * 1048576 / 3 = 16777216 bytes.
		config.memCacheSize = 1048576 * MemoryUtils.getMemoryClass(getActivity()) / 3;
		imageLoader.setImageCache(ImageCacheFactory.create(getActivity(), config));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_catlist_layout,
				null);
		loadingLayout = (RelativeLayout) v
				.findViewById(R.id.CatListLoadingRelLayout);
		// Only the loading panel is visible until refreshViews picks the list or the grid.
		loadingLayout.setVisibility(View.VISIBLE);

		listView = (ListView) v.findViewById(R.id.CatListView);
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.INVISIBLE);
		listView.setAdapter(adapter);

		categoryGrid = (GridView) v.findViewById(R.id.CatGridView);
		categoryGrid.setOnItemClickListener(this);
		categoryGrid.setVisibility(View.INVISIBLE);
		categoryGrid.setNumColumns(numColumns);
		categoryGrid.setColumnWidth(columnWidth);
		gridItemLayoutParams = new RelativeLayout.LayoutParams(columnWidth,
				columnWidth);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropping both listeners keeps late loader or image callbacks from reaching a fragment
		// that has left its activity; the image cache is closed here too.
		if (null != categoryLoader) {
			categoryLoader.setListener(null);
		}
		
		if (null != imageLoader) {
			imageLoader.setListener(null);
			imageLoader.closeCache();
		}

		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());

		Category category = adapter.getCategory(position);
		// An empty subcategory marks a built-in entry or a leaf, which opens a screen directly;
		// otherwise the tap goes to the listener to open the next level.
		if (TextUtils.isEmpty(category.getSubcategory())) {
			Intent intent = new Intent();

			// Built-in entries are recognised by comparing the row name with their string
			// resource, so these checks must come before the checks on the current id.
			if (category.getName().equals(
					getString(CATEGORY_ENTRIES[1][1]))) {
				// Show thumbnail list (popular list)
				intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
				intent.putExtra("_catid", rootCatId);
				intent.putExtra("_title", category.getName());
				intent.putExtra("_pageCnt", itemCount);
				// The page count is also stored under _total_page before a thumbnail list starts,
				// as in the other thumbnail branches.
				settings.edit().putString("_total_page", itemCount).commit();
				startActivity(intent);
			} else if (category.getName().equals(
					getString(CATEGORY_ENTRIES[0][1]))) {
				if (null != listener) {
					listener.onTagSelected(category.getName());
				}
			} else if (category.getName().equals(
					getString(CATEGORY_ENTRIES[2][1]))) {
				if (null != listener) {
					WpcasaApp app = WpcasaApp.getInstance(getActivity());
					app.trackScreen("/cat/date");
					listener.onItemPicked("by_date", category.getName(), "", "");
				}
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[3][1]))) {
				intent.setClassName(getActivity(), CommentActivity.class.getName());
				// The comment screen entries differ only in the selected_grid_cat value they pass.
				intent.putExtra("selected_grid_cat", 6);
				startActivity(intent);
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[4][1]))) {
				intent.setClassName(getActivity(), CommentActivity.class.getName());
				intent.putExtra("selected_grid_cat", 4);
				startActivity(intent);
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[5][1]))) {
				intent.setClassName(getActivity(), CommentActivity.class.getName());
				intent.putExtra("selected_grid_cat", 5);
				startActivity(intent);
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[6][1]))) {
				intent.setClassName(getActivity(), CommentActivity.class.getName());
				intent.putExtra("selected_grid_cat", 8);
				startActivity(intent);
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[7][1]))) {
				intent.setClassName(getActivity(),
						CropGridActivity.class.getName()
				);
				startActivity(intent);
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[8][1]))) {
				if (null != listener) {
					WpcasaApp app = WpcasaApp.getInstance(getActivity());
					app.trackScreen("/cat/search");
					listener.onItemPicked("by_search", category.getName(), "", "");
				}
			} else if (category.getName().equals(getString(CATEGORY_ENTRIES[9][1]))) {
				if (null != listener) {
					WpcasaApp app = WpcasaApp.getInstance(getActivity());
					app.trackScreen("/cat/color");
					listener.onItemPicked("by_color", category.getName(), "", "");
				}
			} else if (category.getName().equals("by_search_day")) {
				if (null != listener) {
					listener.onItemPicked(category.getName(), category.getLabel(),
							category.getItemCount(), "");
				}
			} else if (curCatId.equals("by_date")) {
				intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
				intent.putExtra("_catid", rootCatId);
				intent.putExtra("_title", category.getLabel());
				intent.putExtra("_pageCnt", category.getItemCount());
				intent.putExtra("_date", category.getId());
				intent.putExtra("_thumb_catid", curCatId);
				intent.putExtra("_logo", R.drawable.ic_bydate);
				settings.edit().putString("_total_page", "0").commit();
				startActivity(intent);
			} else if (curCatId.equals("by_color")) {
				intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
				intent.putExtra("_catid", rootCatId);
				intent.putExtra("_title", getString(R.string.cat_by_color));
				intent.putExtra("_pageCnt", "0");
				intent.putExtra("_colorId", category.getId());
				intent.putExtra("_colorCode", category.getName());
				settings.edit().putString("_total_page", "0").commit();
				startActivity(intent);
			} else if (curCatId.equals("by_search_day")) {
				intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
				intent.putExtra("query", category.getName());
				intent.putExtra("_KEY_MSG_FROM_BY_SEARCH_LIST", true);
				intent.setAction(Intent.ACTION_SEARCH);

				startActivity(intent);
			} else {
				// no subcategories, so show the thumbnail list of this category
				String catName = category.getName();
				if (!TextUtils.isEmpty(category.getLabel())) {
					catName = category.getLabel() + " " + catName;
				}
				intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
				// Here the tapped category's own id is passed, not the root id used by the popular
				// list.
				intent.putExtra("_catid", category.getId());
				intent.putExtra("_title", catName);
				intent.putExtra("_pageCnt", category.getItemCount());
				settings.edit().putString("_total_page", category.getItemCount()).commit();
				startActivity(intent);				
			}
		} else {
			if (null != listener) {
				String catName = category.getName();
				if (!TextUtils.isEmpty(category.getLabel())) {
					catName = category.getLabel() + " " + catName;
				}

				// On the main menu's own list, or when the row's subcategory is "0", an empty
				// subcategory is passed up; otherwise the row's subcategory is passed with it.
				if ((curCatId.equals(rootCatId) && rootCatId.equals("0"))
						|| category.getSubcategory().equals("0")) {
					listener.onItemPicked(category.getId(), catName, category.getItemCount(),
							"");
				} else {
					listener.onItemPicked(category.getId(), catName,
							category.getItemCount(), category.getSubcategory());
				}

				WpcasaApp app = WpcasaApp.getInstance(getActivity());
				// %1s formats the id with a minimum width of one, so id "12" is tracked as
				// "/cat/12".
				final String screenName = String.format("/cat/%1s",
						category.getId());
				app.trackScreen(screenName);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Image loading stops while the fragment is paused and restarts in onResume.
		imageLoader.setPaused(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		imageLoader.setPaused(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the keys that onCreate reads back, including the list and the root entry count, so
		// a restored fragment shows its list without loading again.
		outState.putInt("cur_level", curLevel);
		outState.putString("root_cat_id", rootCatId);
		outState.putString("cur_cat_id", curCatId);
		outState.putString("item_count", itemCount);
		outState.putParcelableArrayList("cat_listarray", categories);
		outState.putInt("root_cat_item_count", rootCatItemCount);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// Copies the arguments into fields as soon as they are set, so curCatId is present before
		// onCreate reads it; getInt yields 0 when the level key is absent.
		curLevel = args.getInt("cur_level");
		rootCatId = args.getString("root_cat_id");
		curCatId = args.getString("cur_cat_id");
		subcategory = args.getString("subcategory");
		itemCount = args.getString("item_count");
	}
}
