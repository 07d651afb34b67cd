/*
 * Shows a paged thumbnail grid, loads further pages as the user scrolls, and supports multi-select
 * deletion for grid category 2. Arguments arrive through setArguments or attach; onCreate restores
 * saved state, onCreateView builds the views and onActivityCreated picks the column count.
 * onScroll advances page and calls pageLoader.onPageNeeded. The host replies through onProgress
 * (categories 7 and 10) or onResult (categories 1 and 2), which append to items and record the
 * page in pageLoaded and pageHistory. ThumbAdapter reads items, selectedItems, multiSelect,
 * inflater and imageLoader directly, so these package fields are shared state.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.ResultListener;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.callback.ProgressCallback;
import com.solvelin.wpcasa.commentmodel.WallpaperEntry;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.util.ArrayList;

public class ThumbGridFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, 
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
		ProgressCallback, ResultListener {
	/**
	 * True between onSaveInstanceState and the next onCreate or onResume; while true, onDestroy
	 * leaves the image cache open.
	 */
	private boolean stateSaved;
	private Context context;
	private FragmentActivity activity;
	private AdView adView;
	private AdRequest adRequest;
	/**
	 * Reset in onCreate so loadAd runs at most once per fragment instance.
	 */
	private int adLoadCount;
	ProgressBar progressBar;
	/**
	 * Its absolute value is the column count; the sign only changes the item aspect in
	 * computeItemSize, so -3 gives three taller columns.
	 */
	private int columns;
	private String admobId;
	LayoutInflater inflater;
	private String thumbDir;
	private int gridCategory;	
	GridView gridView;
	/**
	 * Saved as a Serializable in onSaveInstanceState and passed whole to the preview activity on
	 * click.
	 */
	ArrayList<ThumbItem> items = new ArrayList<ThumbItem>();
	private ThumbAdapter adapter;
	private String previewActivity;
	/**
	 * Page numbers as strings in arrival order, joined with ':' when an item is clicked.
	 */
	private ArrayList<String> pageHistory = new ArrayList<String>();
	ImageLoader imageLoader;
	private SharedPreferences prefs;
	private ScrollOffsetListener scrollListener;
	private int itemWidth, itemHeight;
	private RelativeLayout.LayoutParams itemLayoutParams;
	private LinearLayout adContainer;
	boolean scrolling;
	/**
	 * Holds the first visible item index, not a pixel offset.
	 */
	private int scrollY;

	// Paging variables:
	private int lastPageSize;
	/**
	 * Set when onScroll requests a page and cleared only when onProgress or onResult delivers one,
	 * which blocks duplicate requests.
	 */
	private boolean loading;
	private boolean selectAll;
	int page;
	/**
	 * Maps page number to 1 once that page returned items; onScroll only moves past a page marked
	 * here.
	 */
	SparseIntArray pageLoaded;
	PageLoader pageLoader;
	boolean multiSelect;
	/**
	 * Grid position to item id, kept in key order, so deleteSelected sends the ids sorted by
	 * position.
	 */
	SparseArray<String> selectedItems;
	private SelectionListener selectionListener;

	/**
	 * Does nothing until the "purchased_app" key exists, so the ad keeps its layout visibility
	 * until then; the ad is loaded only on the first unpurchased call.
	 */
	private void updateAdVisibility(SharedPreferences sharedPreferences) {
		if (sharedPreferences.contains("purchased_app")) {
			boolean purchased = sharedPreferences.getBoolean("purchased_app", true);
			if (adContainer != null && adView != null) {
				if (!purchased) {
					if (adLoadCount == 0) {
						adLoadCount++;
						if (adRequest == null) {
							adRequest = (new AdRequest.Builder()).build();
						}
						adView.loadAd(adRequest);
					}
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void computeItemSize() {
		// Width split evenly across columns, e.g. 1080 px with 2 columns gives 540 px; 2 columns
		// then get 540 * 0.78813559 = 425 px high, and -3 gives 360 wide by 456 high.
		itemWidth = (int) ((float) getResources().getDisplayMetrics().widthPixels / Math.abs(columns));
		if (columns == 5 || columns == 6) {
			itemHeight = itemWidth;
		} else if (columns == 2) {
			itemHeight = (int) (itemWidth * 0.78813559f);
		} else if (columns == 3) {
			itemHeight = itemWidth;
		} else if (columns == -3) {
			itemHeight = (int) (itemWidth * 1.268817204f);
		} else {
			itemHeight = itemWidth;
		}
		
		itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
		// The adapter rebuilds its cell params and redraws only when the height actually changed.
		if (adapter != null) {
			adapter.setItemHeight(itemHeight);
		}
	}

	/**
	 * Needs the views and adapter created, so call it only after onCreateView.
	 */
	public void clearItems() {
		progressBar.setVisibility(View.VISIBLE);
		items.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Recomputes item size before the column count changes, so the invalidated adapter lays out
	 * new cells at the new height.
	 */
	public void setColumns(int columns) {
		this.columns = columns;		
		computeItemSize();		
		gridView.setNumColumns(Math.abs(this.columns));
		gridView.invalidate();
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Replies for another grid category are ignored; null data only matters on page 1, where it
	 * means no records.
	 */
	@Override
	public void onProgress(int page, int gridCategory, Object data) {
		if (gridCategory != this.gridCategory) {
			return;
		}
		if (data == null) {
			if (this.page == 1 && getActivity() != null) {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), R.string.toast_no_records, Toast.LENGTH_SHORT).show();
			}
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			int count = 0;
			// Only categories 7 and 10 append here; for any other category count stays 0, so page
			// 1 shows the no-records toast.
			if (gridCategory == 7) {				
				@SuppressWarnings("unchecked")
				ArrayList<ThumbItem> records = (ArrayList<ThumbItem>) data;
				count = records.size();
				// A last page with fewer than 50 items stops onScroll from asking for more.
				lastPageSize = count;				
				for (int i = 0; i < count; i++) {
					ThumbItem item = records.get(i);
					items.add(item);
				}
			} else if (gridCategory == 10) {				
				@SuppressWarnings("unchecked")
				ArrayList<ThumbItem> records = (ArrayList<ThumbItem>) data;
				count = records.size();
				lastPageSize = count;
				for (int i = 0; i < count; i++) {
					ThumbItem item = records.get(i);
					items.add(item);
				}
			}			
			loading = false;
			// The first page attaches the adapter and reveals the grid; later pages only notify it
			// of appended items.
			if (this.page == 1) {				
				if (count > 0) {
					gridView.setAdapter(adapter);
					gridView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetInvalidated();
					gridView.invalidate();
				} else {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.toast_no_records, Toast.LENGTH_SHORT).show();
					}					
				}
			} else {
				adapter.notifyDataSetChanged();
			}
			// Empty pages are not marked, so onScroll will not request the page after them.
			if (count > 0) {
				pageLoaded.put(page, 1);
				pageHistory.add("" + page);
				Log.i("dump", "page added=" + page);								
			}
		}
	}

	/**
	 * Category 1 replaces the whole list with the delivered one and has no paging; category 2
	 * appends a page as onProgress does.
	 */
	@Override
	public void onResult(int page, int gridCategory, ArrayList<? extends ThumbItem> records) {
		if (gridCategory != this.gridCategory) {
			return;
		}
		progressBar.setVisibility(View.INVISIBLE);

		if (this.gridCategory == 1
				&& gridCategory == this.gridCategory) {
			// The delivered list object becomes items itself, so later changes to items also
			// change that list.
			items = (ArrayList<ThumbItem>) records;
			if (records.size() > 0) {
				gridView.setAdapter(adapter);
				gridView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetInvalidated();
				gridView.invalidate();
			} else {
				if (getActivity() != null) {
					Toast.makeText(context, R.string.toast_no_records, Toast.LENGTH_SHORT).show();
				}				
			}
		} else if (this.gridCategory == 2
				&& gridCategory == this.gridCategory) {
			int size = records.size();
			lastPageSize = size;
			for (int i = 0; i < size; i++) {
				ThumbItem item = records.get(i);
				items.add(item);
			}
			loading = false;
			// Uses the page parameter, which shadows the field here, unlike onProgress.
			if (page == 1) {
				if (size > 0) {
					gridView.setAdapter(adapter);
					gridView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetInvalidated();
					gridView.invalidate();
				} else {
					if (getActivity() != null) {
						Toast.makeText(context, R.string.toast_no_records, Toast.LENGTH_SHORT).show();
					}					
				}
			} else {
				adapter.notifyDataSetChanged();
			}
			if (size > 0) {
				pageLoaded.put(page, 1);
				pageHistory.add("" + page);
				Log.i("dump", "page added=" + page);				
			}
		}
	}

	public void setPageLoader(PageLoader pageLoader) {
		this.pageLoader = pageLoader;
	}

	public void setScrollListener(ScrollOffsetListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Leaving multi-select drops the selection; requires the adapter from onCreate.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		adapter.notifyDataSetChanged();
		if (!multiSelect) {
			selectedItems.clear();
			selectAll = false;
		}
	}

	/**
	 * Each step is null-guarded so it can run before the views exist; it leaves pageLoaded and the
	 * selection untouched.
	 */
	public void resetGrid() {
		page = 1;
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if(items != null) {
			items.clear();
		}		
		if(adapter != null) {
			adapter.notifyDataSetInvalidated();
		}		
		if(gridView != null) {
			gridView.invalidate();
		}
		clearPageHistory();
	}

	public void setPage(int page) {
		this.page = page;
	}

	public ArrayList<String> getPageHistory() {
		// Never returns null, so callers can iterate it directly.
		return pageHistory != null ? pageHistory : new ArrayList<String>();
	}

	public void clearPageHistory() {
		if(pageHistory != null) {
			pageHistory.clear();
		}		
	}

	/**
	 * Toggles: when the selection count differs from the item count all items are selected
	 * (appending an existing key overwrites it), otherwise everything is cleared. With 10 items
	 * and 3 selected, all 10 become selected; with 10 of 10, none remain.
	 */
	public void selectAllItems() {
		int size = items.size();
		if (selectedItems.size() != size) {
			for (int i = 0; i < size; i++) {
				ThumbItem item = items.get(i);
				selectedItems.append(i, item.getId());
			}
			selectAll = true;
		} else {
			selectedItems.clear();
			selectAll = false;
		}
		adapter.notifyDataSetChanged();
		if (selectionListener != null) {
			selectionListener.updateSelectionCount(selectedItems.size());
		}
	}

	public void clearSelection() {
		selectedItems.clear();
		selectAll = false;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a body such as "ids=a,b,c" from the selected ids in position order; with nothing
	 * selected it sends nothing and returns false, which keeps the caller's action mode open.
	 */
	public boolean deleteSelected() {
		// Delete current selection:
		int count = selectedItems.size();
		boolean success = count != 0;
		if (success) {
			String url = "http://appserver.example/item/delete";
			String params = "ids=";
			for (int i = 0; i < count; i++) {
				params += selectedItems.valueAt(i);
				if (i < count - 1) {
					params += ",";
				}
			}
			new DeleteItemsTask(this).execute(url, params);
		}
		return success;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Compute number of columns of the grid in landscape orientation of a 
		// device.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = WallpaperUtils.getGridColumns(getResources()
					.getDisplayMetrics().widthPixels);
		} else {
			columns = Integer.parseInt(prefs.getString("thumb_size", "2"));
		}		
		computeItemSize();
		// Items restored from saved state are shown at once without a reload.
		if (items.size() > 0) {
			progressBar.setVisibility(View.INVISIBLE);
			gridView.setNumColumns(Math.abs(columns));			
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetInvalidated();
			gridView.invalidate();
		}		
		// Restores the host's selection mode and count after recreation, only for category 2.
		if (multiSelect && selectionListener != null) {
			if (gridCategory == 2) {
				selectionListener.setSelectionMode(1);
				selectionListener.updateSelectionCount(selectedItems.size());
			}
		}		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		this.activity = getActivity();
		// Only this host receives selection callbacks, and the cast requires it to implement
		// SelectionListener.
		if(activity instanceof UploadWallpaperActivity) {
			selectionListener = (SelectionListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adLoadCount = 0;
		page = 1;
		// Starting at 50 lets the first scroll request page 2.
		lastPageSize = 50;
		if (selectedItems == null) {
			selectedItems = new SparseArray<String>();
		} else {
			selectedItems.clear();
		}
		selectAll = false;
		if (savedInstanceState != null) {
			columns = savedInstanceState.getInt("colums");
			admobId = savedInstanceState.getString("Admob_id");
			thumbDir = savedInstanceState.getString("thumb_dir");
			gridCategory = savedInstanceState.getInt("grid_category");
			items = (ArrayList<ThumbItem>) savedInstanceState.getSerializable("wpcasadata_list");
			page = savedInstanceState.getInt("page", page);
			previewActivity = savedInstanceState.getString("preview_activity");
			pageHistory = savedInstanceState.getStringArrayList("_arg_page_history");
			lastPageSize = savedInstanceState.getInt("last_page_num");
			multiSelect = savedInstanceState.getBoolean("multi_select");
			int[] selectIndex = savedInstanceState.getIntArray("select_index");
			String[] selectId = savedInstanceState.getStringArray("select_id");
			// selectId is written alongside selectIndex with the same length, so pairing by index
			// is valid.
			if (selectIndex != null) {
				for (int i = 0; i < selectIndex.length; i++) {
					selectedItems.append(selectIndex[i], selectId[i]);
				}
			}
			selectAll = savedInstanceState.getBoolean("select_all");
		}
		stateSaved = false;
		if(pageLoaded==null) {
			pageLoaded = new SparseIntArray();
		} else {
			pageLoaded.clear();
		}		
		if (items == null) {
			items = new ArrayList<ThumbItem>();
		}
		// For paging categories, pages 1 to page are marked loaded so scrolling resumes after the
		// restored page; with page 3 restored, the next request is page 4 if the last page had at
		// least 50 items.
		if (gridCategory == 2
				|| gridCategory == 7
				|| gridCategory == 10) {

			loading = false;
			if (items.size() == 0) {
				this.page = 1;
			}
			for (int p = 1; p <= this.page; p++) {
				pageLoaded.put(p, 1);
			}
		}		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(adapter==null) {
			adapter = new ThumbAdapter(this);
		}
		// Thumbnails are decoded at most half the screen width on each side.
		int disWidth = getResources().getDisplayMetrics().widthPixels / 2;
		imageLoader = new ImageLoader(context, disWidth, disWidth);
		imageLoader.setFadeIn(false);
		imageLoader.setLoadMode(2);
		imageLoader.setLoadingImage(R.drawable.bg_thumb);
		imageLoader.setPaused(false);
		ImageCacheConfig config = new ImageCacheConfig(thumbDir, 
				5 * 1024 * 1024);
		// A quarter of the app memory class in megabytes, e.g. 64 gives 16 MB of memory cache,
		// beside a 5 MB disk cache in thumbDir.
		config.memCacheSize = 1024 * 1024 * MemoryUtils.getMemoryClass(activity) / 4;
		imageLoader.setImageCache(ImageCacheFactory.create(activity, config));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// inflater is kept for ThumbAdapter to inflate cells; the grid stays invisible until data
		// arrives.
		View view = inflater.inflate(R.layout.fragment_thumbgrid_layout, null);
		gridView = (GridView) view.findViewById(R.id.thumb_gridview);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setVisibility(View.INVISIBLE);
		gridView.setHorizontalSpacing(2);
		gridView.setVerticalSpacing(2);
		gridView.setNumColumns(Math.abs(columns));
		gridView.setOnScrollListener(this);
		progressBar = (ProgressBar) view.findViewById(R.id.thumb_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		adContainer = (LinearLayout) view.findViewById(R.id.thumb_adView);
		adView = new AdView(getActivity());
		adView.setAdUnitId(admobId);
		adView.setAdSize(AdSize.SMART_BANNER);
		adContainer.addView(adView);

		// Create an ad request, targeted by gender for logged-in users.
		AdRequest.Builder builder = new AdRequest.Builder();
		// Gender targeting is added only when the host is a logged-in LoginActivity.
		if (activity instanceof LoginActivity) {
			LoginActivity lgActivity = (LoginActivity) activity;
			if (lgActivity.isLoggedIn()) {
				builder.setGender(AppSettings.getGender(lgActivity.getPreferences()));
			}
		}
		adRequest = builder.build();

		// Start loading the ad in the background.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		updateAdVisibility(prefs);		
		return view;
	}

	@Override
	public void onDestroy() {
		adView.destroy();				
		super.onDestroy();
		// A fragment whose state was saved keeps the cache open, so only a final destroy closes
		// it.
		if(!stateSaved && imageLoader != null) {
			imageLoader.closeCache();
		}
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Save page history:
		StringBuilder pages = new StringBuilder();
		// Joins the history with ':', e.g. ["1","2","3"] becomes "1:2:3"; a single entry loses its
		// trailing colon.
		for (String p : getPageHistory()) {
			pages.append(p);
			pages.append(":");
		}
		if (pages.lastIndexOf(":") > 0) {
			pages.deleteCharAt(pages.lastIndexOf(":"));
		}
		prefs.edit().putString("_cache_page_history", pages.toString()).commit();
		if (multiSelect) {
			if (gridCategory == 2) {
				// Select item:
				String itemId = items.get(position).getId();
				// Toggles the position; an entry is removed only when its stored id still matches
				// the item now at that position.
				if (selectedItems.get(position) == null) {
					selectedItems.append(position, itemId);
				} else if (selectedItems.get(position).equals(itemId)) {
					selectedItems.remove(position);
				}
				adapter.notifyDataSetChanged();
			}
			if (selectionListener != null) {
				selectionListener.updateSelectionCount(selectedItems.size());
			}
		} else {
			if (gridCategory == 7) {				
				Intent intent = new Intent();
				intent.setClassName(getActivity(), previewActivity);
				WallpaperEntry entry = (WallpaperEntry) items.get(position);				
				// The cast needs category 7 items to be WallpaperEntry; the preview opens only
				// when the thumbnail dimensions are known.
				if (entry.getThumbHeight() != 0 && entry.getThumbWidth() != 0) {
					intent.putExtra("ArrayList", items);
					intent.putExtra("Position", position);
					intent.putExtra("thumb_dir", "preview");
					Log.i("cd", String.format("ew=%seh=%stw=%sth=%stmb=%s",
							entry.getWidth(), entry.getHeight(), entry.getThumbWidth(),
							entry.getThumbHeight(), entry.getThumbPath()));
					getActivity().startActivity(intent);
				}
			} else {
				if (gridCategory == 2) {
					// Save page history:
					String page2save = "";
					// Replaces the history just saved with the loaded page keys in ascending
					// order, e.g. pages 1 and 2 give "1:2".
					int size = pageLoaded.size();
					for (int i = 0; i < size; i++) {
						int page = pageLoaded.keyAt(i);
						page2save += page;
						if (i < size - 1) {
							page2save += ":";
						}
					}
					prefs.edit().putString("_cache_page_history", page2save).commit();
					prefs.edit().putBoolean("_random_mode", false).commit();
					String url = "http://appserver.example/user/get_item?page=%1s&Rootcatid=";
					// Stores a URL template with a page placeholder plus the root category id.
					prefs.edit().putString("_cache_url", url + WpcasaApp.getInstance(getActivity()).rootCatId).commit();
				}
				Intent intent = new Intent();
				intent.setClassName(getActivity(), previewActivity);			
				intent.putExtra("ArrayList", items);
				intent.putExtra("Position", position);
				intent.putExtra("grid_category", gridCategory);
				// Started from the activity, so the result with request code 1 goes to the
				// activity.
				getActivity().startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// Only category 2 supports selection; a long press enters multi-select, toggles the item
		// and consumes the event, while other categories return false.
		if (gridCategory == 2) {				
			if(!multiSelect) {
				multiSelect = true;
				if (selectionListener != null) {
					selectionListener.setSelectionMode(1);
				}				
			}				
			// Select item:			
			String itemId = items.get(position).getId();
			if (selectedItems.get(position) == null) {
				selectedItems.append(position, itemId);
			} else if (selectedItems.get(position).equals(itemId)) {
				selectedItems.remove(position);
			}
			adapter.notifyDataSetChanged();
			if (selectionListener != null) {
				selectionListener.updateSelectionCount(selectedItems.size());
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		// Image loading is paused along with the ad and resumed in onResume.
		adView.pause();
		super.onPause();
		imageLoader.setPaused(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		stateSaved = false;
		System.gc();
		adView.resume();
		imageLoader.setPaused(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("colums", columns);
		outState.putString("Admob_id", admobId);
		outState.putString("thumb_dir", thumbDir);
		outState.putInt("grid_category", gridCategory);
		outState.putSerializable("wpcasadata_list", items);
		outState.putInt("page", page);
		outState.putString("preview_activity", previewActivity);
		outState.putStringArrayList("_arg_page_history", pageHistory);
		outState.putInt("last_page_num", lastPageSize);
		outState.putBoolean("multi_select", multiSelect);

		// The selection is saved as parallel position and id arrays, and omitted when empty, so
		// onCreate then reads null and restores nothing.
		int size = selectedItems.size();
		int[] selectIndex = new int[size];
		if (selectIndex.length > 0) {
			String[] selectId = new String[selectIndex.length];
			for (int i = 0; i < selectIndex.length; i++) {
				selectIndex[i] = selectedItems.keyAt(i);
				selectId[i] = selectedItems.valueAt(i);
			}
			outState.putIntArray("select_index", selectIndex);
			outState.putStringArray("select_id", selectId);
		}
		System.gc();
		stateSaved = true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		scrollY = firstVisibleItem;
		// Loads when fewer than two screens of items remain below the first visible one, e.g.
		// total 50, first 30 and visible 12 give 20 < 24.
		boolean needToLoad = (gridCategory == 2
				|| gridCategory == 7
				|| gridCategory == 10)
				&& ((totalItemCount - firstVisibleItem) < visibleItemCount * 2);
		if (needToLoad && loading == false) {
			if (!multiSelect) {
				// loading is set before the page checks and is cleared only when a page is
				// delivered.
				loading = true;
				// The next page is requested only after the current one is marked loaded and
				// returned a full 50 items.
				if (pageLoaded.get(page) == 1 && lastPageSize >= 50) {
					page++;
					if (pageLoader != null) {
						pageLoader.onPageNeeded(page);
					}
				}
			}
		}		
		if (scrollListener != null && scrolling) {
			// Offset is reported only while touch-scrolling or flinging, e.g. first visible item
			// 120 gives 2.
			int ditem = scrollY / 50;
			scrollListener.onScrollOffset(ditem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			scrolling = true;
		} else {
			scrolling = false;
		}		
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (sharedPreferences != null) {
			updateAdVisibility(sharedPreferences);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			// Read into fields at once so the values exist before onCreate; columns defaults to 2.
			columns = args.getInt("colums", 2);
			admobId = args.getString("Admob_id");
			thumbDir = args.getString("thumb_dir");
			gridCategory = args.getInt("grid_category");
			previewActivity = args.getString("preview_activity");
		}
	}


	/**
	 * The columns of the thumb_size setting; in landscape, as many as fit the width.
	 */
	public static int defaultColumns(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return WallpaperUtils.getGridColumns(context.getResources().getDisplayMetrics().widthPixels);
		}
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("thumb_size", "2"));
	}

	/**
	 * The account screens' grid of the given type in the activity's "empty" frame: the one the
	 * activity holds, or a new one that opens BookmarkPreviewActivity.
	 */
	public static ThumbGridFragment attach(FragmentActivity activity, int gridCategory, int columns) {
		// An existing grid is returned as is, keeping its own category and columns; the passed
		// values only apply to a new one.
		ThumbGridFragment fragment = (ThumbGridFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("thumb_grid");
		if (fragment == null) {
			fragment = new ThumbGridFragment();
			Bundle b = new Bundle();
			b.putString("preview_activity", BookmarkPreviewActivity.class.getName());
			b.putInt("grid_category", gridCategory);
			b.putInt("colums", columns);
			b.putString("Admob_id", WpcasaApp.getInstance(activity).bannerAdUnitId);
			b.putString("thumb_dir", "temp");
			fragment.setArguments(b);
			// commit is asynchronous, so a new fragment is not yet attached when it is returned.
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.empty, fragment, "thumb_grid").commit();
		}
		return fragment;
	}
}
