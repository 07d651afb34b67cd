/*
 * Shows a paged grid of one user's collections and opens a collection's thumbnail list when a cell
 * is tapped. onCreate reads the root category, locale and exclusions, restores saved state and
 * sets up the image loader. onCreateView picks a column count from screen width and orientation.
 * onActivityCreated either shows restored items or requests the next page. CollectionLoadTask
 * appends each fetched page to collections and advances page, and scrolling near the end asks for
 * more. canLoadMore, hasNextPage and loadedPages together stop scroll-driven requests while one
 * runs, after a short page, or for a page already loaded.
 */
package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.util.Collection;

import java.util.ArrayList;

/**
 * 網友最新的圖集列表。
 */
public class CollectionFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	GridView gridView;
	
	ProgressBar progressBar;
	CollectionAdapter adapter;
	ImageLoader imageLoader;
	Context appContext;
	
	/**
	 * Number of the last page appended, 0 before any load.
	 */
	int page;
	boolean hasNextPage = true;
	/**
	 * Cleared by loadPage while a request runs, and set again by the load task only when a full
	 * page arrives.
	 */
	boolean canLoadMore = true;	
	/**
	 * Page numbers already appended, so onScroll does not request the same page twice.
	 */
	SparseBooleanArray loadedPages;
	
	ArrayList<Collection> collections;

	private String userId;
	
	int thumbType;//thumbnail type
	private String rootCatId;
	private String excludeCatIds;
	private String language;
	
	public static CollectionFragment newInstance(String userId, int thumbType) {
		CollectionFragment fragment = new CollectionFragment();

		Bundle args = new Bundle();
		args.putString("collection_user_id", userId);
		args.putInt("thumb_type", thumbType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		
		userId = args.getString("collection_user_id");
		thumbType = args.getInt("thumb_type");		
	}

	/**
	 * 載入圖集。
	 * @param pageNo 要擷取的範圍頁次。
	 */
	private void loadPage(int pageNo) {
		//停止圖集的下分頁分載。
		canLoadMore = false;
		// excludeCatIds is only filled in onCreate when rootCatId is "0".
		String url = String.format("http://media.example/collection/?user_id=%s&page=%s&Rootcatid=%s&exclude_cat_ids=%s&lang=%s",
				userId, pageNo, rootCatId, excludeCatIds, language);		
		new CollectionLoadTask(this).execute(url);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(R.layout.fragment_collection_layout, null);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.CollectionProgressBar);
		gridView = (GridView) rootView.findViewById(R.id.CollectionGridView);
		gridView.setOnItemClickListener(this);
		// adapter is created in onCreate, which runs before onCreateView.
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		
		float density = getResources().getDisplayMetrics().density;
		// The width is in dp. For example, 1080 px at density 3.0 is 360 dp, which gives 1 column
		// in portrait; 1280 px at density 2.0 in landscape is 640 dp, which gives 2.
		int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels / density);
		int columns = 1;

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(screenWidth >= 800)
				columns = 3;
			else if(screenWidth >= 480)
				columns = 2;
		}else {
			if(screenWidth >= 600)
				columns = 2;
		}
		gridView.setNumColumns(columns);		
		ViewTreeObserver observer = gridView.getViewTreeObserver();
		// Thumbnail size can only be worked out once the grid has its real width, so it is
		// deferred to a layout listener.
		observer.addOnGlobalLayoutListener(new GridLayoutListener(this, columns));
	
		// The grid stays hidden behind the progress bar until the first data is shown.
		progressBar.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.INVISIBLE);
		return rootView;
	}
	


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// collections is set in onCreate. A restored non-empty list is shown at once; otherwise
		// the page after page is fetched, which is page 1 on a fresh start.
		if(collections.size() > 0) {
			progressBar.setVisibility(View.INVISIBLE);
			gridView.setVisibility(View.VISIBLE);
		}else
			loadPage(page + 1);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept for the load task's no-records toast.
		appContext = getActivity().getApplicationContext();
	}

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootCatId = WpcasaApp.getInstance(getActivity()).rootCatId;
		language = getResources().getConfiguration().locale.toString();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Search exclusions apply only under root category "0"; otherwise excludeCatIds stays
		// unset.
		if(rootCatId.equals("0"))
			excludeCatIds = AppSettings.getSearchExcludes(prefs);
		
		loadedPages = new SparseBooleanArray();
		// A fresh start begins at page 0. A restore brings back the list, user id, thumb type,
		// page and whether more pages exist.
		if(savedInstanceState == null) {
			collections = new ArrayList<Collection>();
			page = 0;
			hasNextPage = true;
		}else {
			collections = savedInstanceState.getParcelableArrayList("collection_list");			
			userId = savedInstanceState.getString("collection_user_id");
			thumbType = savedInstanceState.getInt("thumb_type");
			page = savedInstanceState.getInt("page");
			hasNextPage = savedInstanceState.getBoolean("has_next_page");
		}
		
		// Marks restored pages 1 through page as loaded so scrolling does not fetch them again.
		if(page >= 1) {
			for(int i=1; i <= page; i++)
				loadedPages.append(i, true);
		}
		// Set here because this flag is not saved in the bundle.
		canLoadMore = true;
		
		// The adapter and image loader are kept if they already exist, and are only created when
		// missing.
		if(adapter == null)
			adapter = new CollectionAdapter(this, getActivity());
		
		if(imageLoader == null)
			imageLoader = new ImageLoader(getActivity());
		
		imageLoader.setFadeIn(false);
		imageLoader.setLoadMode(2);
		imageLoader.setPaused(false);
		imageLoader.setLoadingImage(R.drawable.bg_thumb);
		// The memory cache gets a third of the memory class in MB; e.g. a memory class of 48 gives
		// 16 MB.
		ImageCacheConfig cacheConfig = new ImageCacheConfig("category", 5227520);
		int memClass = MemoryUtils.getMemoryClass(getActivity());
		cacheConfig.memCacheSize = 1024 * 1024 * memClass / 3;
		imageLoader.setImageCache(ImageCacheFactory.create(getActivity(), cacheConfig));
	 }
	 
	 @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// No request is made when the grid is empty, a request is running, or the last page came
		// back short.
		if(totalItemCount <= 0 || !canLoadMore || !hasNextPage)
			return;
		// Loads ahead when less than two screens of items remain from the first visible one. For
		// example, first 30, 10 visible and 50 total gives 50 >= 50, so page + 1 is requested if
		// it is not yet loaded.
		if(visibleItemCount * 2 + firstVisibleItem >= totalItemCount) {
			int nextPage = page + 1;
			if(!loadedPages.get(nextPage))
				loadPage(nextPage);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the thumbnail list for the tapped collection, passing its id as the category id
		// and its title.
		Collection collection = adapter.getCollection(position);
		Intent intent = new Intent();
		intent.setClassName(getActivity(), NewThumbListActivity.class.getName());
		intent.putExtra("_catid", collection.getId());
		intent.putExtra("_title", collection.getTitle());		
		intent.putExtra("category_name", getString(R.string.cat_editor_collection));
		startActivity(intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("collection_user_id", userId);
		// collections is saved as a parcelable list, so each entry must be Parcelable.
		outState.putParcelableArrayList("collection_list", collections);
		outState.putInt("thumb_type", thumbType);
		outState.putBoolean("has_next_page", hasNextPage);
		outState.putInt("page", page);
	}
	
}
