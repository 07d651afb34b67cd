/*
 * Fragment showing one tab of wallpaper thumbnails in a grid that loads page by page from a server
 * URL. setArguments supplies the URL, the tab title and the preview activity class.
 * onActivityCreated sizes the cells and requests page 1 through a FormatTask, whose results come
 * back in onProgress, where they are appended to items and the page is marked loaded. onScroll
 * asks for the next page near the end of the list once the current page has loaded, and the
 * loading flag keeps only one request going at a time. A click records the loaded pages in
 * preferences and opens the preview activity with the whole item list.
 */
package com.solvelin.wpcasa.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.BuilderCallback;
import com.solvelin.wpcasa.bookmarkutils.Comment;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.callback.ProgressCallback;
import com.solvelin.wpcasa.net.task.FormatTask;
import com.solvelin.wpcasa.callback.comment.parser.ItemListParser;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.util.ArrayList;

public class ProfileGridFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ProgressCallback, BuilderCallback{

	protected GridView gridView;
	/**
	 * The absolute value is the column count, and the signed value picks the cell shape.
	 */
	private int thumbSize;	
	protected int page;
	ImageLoader imageLoader;
	/**
	 * Shared with ProfileGridAdapter, which reads it directly, so the adapter must be notified
	 * after any change.
	 */
	ArrayList<ThumbItem> items = new ArrayList<ThumbItem>();
	
	private int itemWidth, itemHeight;
	RelativeLayout.LayoutParams itemLayoutParams;
	private WallpaperDataManager bookmarkManager;
	private ProfileGridAdapter adapter;
	
	protected String apiUrl;
	protected String tabTitle;
	protected String previewClass;
	protected boolean loading;
	protected int firstVisibleItem;
	/**
	 * Marks each page whose results arrived with 1; a page not in the array reads 0.
	 */
	private SparseIntArray pageLoaded;
	protected FormatTask<ArrayList<Comment>> loader;
	/**
	 * Page numbers in arrival order, saved to preferences on item click.
	 */
	private ArrayList<String> pageHistory = new ArrayList<String>();
	
	private SharedPreferences prefs;

	/**
	 * Cell width is the screen width divided by the column count, truncated. On a 1080-pixel
	 * screen thumbSize 2 gives 540 by (int)(540*0.7881356) = 425, and -3 gives 360 by 456; every
	 * other value gives square cells.
	 */
	private void computeItemSize(){
		
		int columns;
		float rate;
		
		columns = Math.abs(thumbSize);
		
		rate = (getResources().getDisplayMetrics().widthPixels)/(float)columns;
		itemWidth = (int)rate;
		
		if (thumbSize==5 || thumbSize == 6) {
			itemHeight = itemWidth;
		}
		else if (thumbSize==2) {
			itemHeight = (int)(itemWidth*.7881356f);
		}
		else if (thumbSize==3) {
			itemHeight = itemWidth;
		}
		else if (thumbSize==-3) {
			itemHeight = (int)(itemWidth*1.2688172f);
		}else itemHeight = itemWidth;  
		
		itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
			
	}
	
	
	public String getTabTitle(){
		return tabTitle;
	}
	
	/**
	 * Needs onCreateView to have run, because gridView and adapter are used here.
	 */
	public void setThumbSize(int _thumbSize){
		thumbSize = _thumbSize;
		computeItemSize();
		gridView.setNumColumns(Math.abs(thumbSize));
		gridView.invalidate();	
		adapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void onProgress(int page, int what, Object extraInfo) {		
		// The page parameter hides the field: bookkeeping uses the reported page, while the
		// first-load check uses the most recently requested one.
		loading = false;
		ArrayList<Comment> list = (ArrayList<Comment>) extraInfo;
		if(list != null && list.size()>0){
			
			for(Comment item : list) items.add(item);
			
			Log.i("Profile", "(" + tabTitle + ")list size =" + list.size());
			
			// The adapter is attached and the grid made visible only when page 1 arrives, so the
			// grid stays blank until then.
			if(this.page==1){
				gridView.setAdapter(adapter);				
				gridView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				gridView.invalidate();
			}else adapter.notifyDataSetChanged();
			
			pageLoaded.put(page, 1);
			pageHistory.add(""+page);
			
		}else{
			
			adapter.notifyDataSetChanged();
			
		
		}
	}
	

	@Override
	public void appendTo(StringBuilder builder) {
		builder.append(this.apiUrl);
	}
	
	public String getApiUrl(){
		return apiUrl;
	}
	
	/**
	 * Each call replaces loader, so onPause and onDestroy cancel only the latest task. The page
	 * goes as a string after the api URL, and results return through onProgress.
	 */
	public void loadPage(int _page){
		loader = new FormatTask<ArrayList<Comment>>(ItemListParser.class, 
				getActivity().getApplicationContext(),"0", 9);
		loader.setListener(this);
		loader.execute(apiUrl, ""+_page);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getPageHistory(){
		return (pageHistory!=null) ? pageHistory : 
							new ArrayList<String>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		int columns;
		
		// Landscape takes a column count derived from the screen width, while portrait reads the
		// thumb_size preference, default 2, which must parse as an integer.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			columns = WallpaperUtils.getGridColumns(getResources().getDisplayMetrics().widthPixels);
		else columns = Integer.parseInt(prefs.getString("thumb_size", "2"));
		
		thumbSize = columns;
		computeItemSize();
				
		// Numbering restarts at 1 on every activity creation, so page 1 is always requested first.
		page = 1;
		setThumbSize(thumbSize);
		loadPage(page);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState!=null){			
			apiUrl = savedInstanceState.getString("api_url");
			tabTitle = savedInstanceState.getString("tab_title");
			previewClass = savedInstanceState.getString("preview_class");
		}
		
		bookmarkManager = WallpaperDataManager.getOrCreateInstance(getActivity().getApplicationContext(),"0");
	
		if(pageLoaded == null){
			 pageLoaded = new SparseIntArray();
		}else pageLoaded.clear();
		 
		if(items == null)
			items = new ArrayList<ThumbItem>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		imageLoader.setFadeIn(false);
		imageLoader.setLoadMode(2);
		imageLoader.setPaused(false);
		// 5 MB disk cache named temp; the memory cache gets a sixth of the app's memory class, so
		// a 96 MB class gives 16 MB.
		ImageCacheConfig config = new ImageCacheConfig("temp", 5 * 1024 * 1024);
		config.memCacheSize = 1024 * 1024 * MemoryUtils.getMemoryClass(getActivity()) / 6;
		imageLoader.setImageCache(ImageCacheFactory.create(getActivity(), config));
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.view_profile_grid, container, false);
		
		// The adapter outlives view recreation, and the grid starts invisible until the first page
		// arrives in onProgress.
		if(adapter == null)
			adapter = new ProfileGridAdapter(this);
		
		gridView= (GridView) rootView.findViewById(R.id.profile_gridview);
		gridView.setVisibility(View.INVISIBLE);
		gridView.setHorizontalSpacing(2);
		gridView.setVerticalSpacing(2);

		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		
		return rootView;
	}

	/**
	 * Cancels the latest page request, possibly interrupting its thread, then empties items and
	 * tells the adapter so the grid drops its cells.
	 */
	@Override
	public void onDestroy() {
		Log.i("dump destory", "GridFragment destroy");
		pageHistory.clear();
		super.onDestroy();
		
		if(imageLoader != null) 
			imageLoader.closeCache();
		
		if(loader!=null){
			loader.cancel(true);
			loader=null;
		}
		
		
		items.clear();
		adapter.notifyDataSetInvalidated();
		System.gc();		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		
		bookmarkManager.setUrlFormatter(this);
		StringBuilder cacheHistory = new StringBuilder();
		
		// Pages 1, 2 and 3 become 1:2:3 once the trailing colon is removed; with no history the
		// stored value is empty. commit writes before the preview starts.
		for(String p : getPageHistory()){
			cacheHistory.append(p + ":");
		}
		if(cacheHistory.lastIndexOf(":") > 0)
			cacheHistory.deleteCharAt(cacheHistory.lastIndexOf(":"));
		prefs.edit().putString("_cache_page_history", cacheHistory.toString()).commit();
		
		Intent intent = new Intent();
    	intent.setClassName(getActivity(), previewClass);
    	intent.putExtra("ArrayList", items);
    	intent.putExtra("Position", position);
	    intent.putExtra("grid_category", 9);
	    // Started from the activity, so the result for request code 1 goes to the activity's
	    // onActivityResult.
	    getActivity().startActivityForResult(intent, 1);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(loader!=null) loader.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		outState.putString("preview_class", previewClass);
		outState.putString("tab_title", tabTitle);
		outState.putString("api_url", apiUrl);
		
	}

	@Override
	public void onScroll(AbsListView view, int _firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
				
		// Fires when fewer than two screens of items remain from the first visible one: 30 items
		// with first visible 20 and 6 visible gives 10 < 12.
		firstVisibleItem = _firstVisibleItem;

		if(totalItemCount - firstVisibleItem < visibleItemCount*2){
			if(!loading){
				loading=true;
				// The next page is requested only after the current one has loaded. loading was
				// already set to true, so it stays true until onProgress runs.
				if(pageLoaded.get(page) == 1){					
					page++;
					loadPage(page);
				}
				
			}
		}	
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Every scroll state change refreshes the grid.
		adapter.notifyDataSetChanged();
	}
	

	@Override
	public void setArguments(Bundle args) {
		// args must be non-null; these three values are also saved in onSaveInstanceState and
		// restored in onCreate.
		super.setArguments(args);
		tabTitle = args.getString("tab_title");
		apiUrl = args.getString("api_url");
		previewClass = args.getString("preview_class");
	}
	
	
	
}
