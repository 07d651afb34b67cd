package com.solvelin.wpcasa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solvelin.common.io.StreamUtils;
import com.solvelin.wpcasa.util.Category;
import com.solvelin.wpcasa.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the API-level lint check for executeOnExecutor, which is only reached behind the
 * SDK_INT >= 11 checks in onCreate.
 */
@SuppressLint("NewApi")
public class LoadCatFragment extends Fragment {

	ResultListener listener;
	
	// fragment's targeted category source
	private int catSource;
	
	// fragment's resources if any
	private Resources resources;
	
	
	String fragmentTag;
	private String jsonString;
	private String searchDays;
	
	
	
	String loadId;
	Context context;
	
	private String catId;
	
	// current language and country codes
	String language;
	String country;
	
	
	public void setListener(ResultListener listener){
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		
		this.resources = activity.getResources();
		// The application context is kept rather than the activity, so a retained fragment does
		// not hold onto a destroyed activity.
		this.context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// catId is taken from app state at creation, not from the arguments, so it reflects the
		// selection at the moment this fragment is created.
		WpcasaApp app = WpcasaApp.getInstance(getActivity());
		
		// get chosen category ID
		catId = app.categoryId;
		
		
		Locale locale = Locale.getDefault();
		
		// get current language code
		language = locale.getLanguage();
		
		// get current country code
		country = locale.getCountry();
		
		// retain this fragment
        setRetainInstance(true);
        
		// start the load task matching this fragment's tag
		if(fragmentTag != null){
			if(fragmentTag.equals("load_from_string")){
				
				// load a category from a JSON string
				final JsonStringLoadTask jsonTask = new JsonStringLoadTask(this);
				
				// Before API 11 execute() already runs tasks in parallel. From API 11 it runs them
				// one at a time, so the thread pool is requested explicitly to keep loads from
				// queuing behind each other.
				if(Build.VERSION.SDK_INT < 11){
					jsonTask.execute(jsonString); 
				} else {
					jsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonString);
				}
				
				
				
			} else if(fragmentTag.equals("load_from_external")){
				
				// load a category from external source
				final ExternalCatLoadTask externalTask  = new ExternalCatLoadTask(this);
				// catSource is passed as text because the task's parameters are all strings.
				String[] params = new String[]{loadId, catSource + ""};
				if(Build.VERSION.SDK_INT < 11){
					externalTask.execute(params); 
				} else {
					externalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
				
			} else if(fragmentTag.equals("load_cat_by_date")){
				
				// load a category blending by date
				
				// set URL path
				String catDateUrl = "http://api.sample-host.example/cat/date?cat_id=%1s";
				// %1s is a minimum width of one, so catId is inserted as is; a null catId becomes
				// the text "null".
				catDateUrl = String.format(catDateUrl, catId);
				
				String[] params = new String[]{catDateUrl};
				
				final DateCatLoadTask dateTask = new DateCatLoadTask(this);
				
				if(Build.VERSION.SDK_INT < 11){
					dateTask.execute(params); 
				} else {
					dateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params); 
				}
			
				
				
			} else if(fragmentTag.equals("load_cat_by_color")){
				
				// load a category blending by color
				
				final ColorCatLoadTask colorTask = new ColorCatLoadTask(this);
				
				if(Build.VERSION.SDK_INT < 11){
					colorTask.execute(); 
				} else {
					colorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
				}
				
				
				
			} else if(fragmentTag.equals("load_cat_by_searchdays")){
				
				
				// formulate url
				String days = searchDays; // number of days to search, as String
				// The chosen category and today's date, in local time as yyyyMMdd, build the
				// search URL, with the day count sent unchanged as a string.
				String category = catId; // the category id
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
				String today = sdf.format(calendar.getTime()); // today's date
				// This shadows the field. It is the full locale string, such as en_US, not just
				// the language code stored in the field.
				String language = Locale.getDefault().toString(); // the locale string, format like en_US, ko_KR, etc.
				
				// Each %1s is a minimum width of one, not an argument index, so the four arguments
				// fill the placeholders in order: category, today, days, locale.
				String url = "http://api.sample-host.example/cat/search?cat_id=%1s&start_date=%1s&last_days=%1s&lang=%1s";
				url = String.format(url, category, today, days, language);
				
				
				
				
				
				// load a category blending by the past number of days specified
				final SearchDaysCatLoadTask searchTask = new SearchDaysCatLoadTask(this);
				
				if(Build.VERSION.SDK_INT < 11){
					searchTask.execute(url); 
				} else {
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url); 
				}
			}
		}
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		
		// the fragment tag contains info about this fragment and how to handle the json returned
		fragmentTag = args.getString("fragment_tag");

		// Load Id of this load category operation
		loadId = args.getString("load_id");
		
		// fragment_tag must be present in args, because it is dereferenced here without a null
		// check. Only the JSON-string mode reads json_string; every other mode reads get_cat_from,
		// which defaults to 0 when absent.
		if(fragmentTag.equals("load_from_string")){
			
			// load category from a json string
			jsonString = args.getString("json_string");
			
		} else {
			
			// we're not loading from a json string, so read the category source
			catSource = args.getInt("get_cat_from");
		}
		
		
		
		// search_days is read only in this mode; in every other mode searchDays stays null.
		if(fragmentTag.equals("load_cat_by_searchdays")){
			searchDays = args.getString("search_days");
		}
	}
	
	/**
	 * Load a category with specified load Id from external source.
	 * @param loadId
	 * @return The new fragment.
	 */
	public static LoadCatFragment newExternalInstance(String loadId){
		
		LoadCatFragment catFragment = new LoadCatFragment();
		
		Bundle args = new Bundle();
		args.putString("fragment_tag", "load_from_external");
		args.putString("load_id", loadId);
		
		catFragment.setArguments(args);
		
		return catFragment;
	}
	
	/**
	 * Load a category with selected load Id. This category is from a json string.
	 * @param loadId
	 * @param jsonString
	 * @return The new fragment.
	 */
	public static LoadCatFragment newJsonStringInstance(String loadId, String jsonString){
		
		LoadCatFragment catFragment = new LoadCatFragment();
		
		Bundle args = new Bundle();
		
		args.putString("fragment_tag", "load_from_string");
		args.putString("load_id", loadId);
		args.putString("json_string", jsonString);
		
		catFragment.setArguments(args);
		
		return catFragment;
	}
	
	
	/**
	 * Loads a category blending by date.
	 * @param loadId
	 * @return The new fragment.
	 */
	public static LoadCatFragment newDateInstance(String loadId){
		
		LoadCatFragment catFragment = new LoadCatFragment();
		
		Bundle args = new Bundle();
		
		args.putString("fragment_tag", "load_cat_by_date");
		args.putString("load_id", loadId);
		
		
		catFragment.setArguments(args);
		
		return catFragment;
	}
	
	
	/**
	 * Loads a category blending by color.
	 * @param loadId
	 * @return The new fragment.
	 */
	public static LoadCatFragment newColorInstance(String loadId){
		
		LoadCatFragment catFragment = new LoadCatFragment();
		
		Bundle args = new Bundle();
		
		args.putString("fragment_tag", "load_cat_by_color");
		args.putString("load_id", loadId);
		
		
		catFragment.setArguments(args);
		
		return catFragment;
	}
	
	/**
	 * Loads a category blending by number of days searched.
	 * @param loadId
	 * @param numberOfDays
	 * @return The new fragment.
	 */
	public static LoadCatFragment newSearchDaysInstance(String loadId, String numberOfDays){
		
		LoadCatFragment catFragment = new LoadCatFragment();
		
		Bundle args = new Bundle();
		
		args.putString("fragment_tag", "load_cat_by_searchdays");
		args.putString("load_id", loadId);
		args.putString("search_days", numberOfDays);
		
		
		catFragment.setArguments(args);
		
		return catFragment;
	}
	
	
	/**
	 * Removes the fragment with the given tag, if any. Nothing happens when the fragment is
	 * detached, since there is no manager, or when no fragment has that tag.
	 */
	final void removeFragment(String tag){
		
		// remove from fragment manager
		final FragmentManager fm = getFragmentManager();
		
		if(fm != null){
			
			final Fragment fragment = fm.findFragmentByTag(tag);
			
			if(fragment != null){
			
				final FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				// Allows the removal to be committed after the activity has saved its state, for
				// example when a load finishes in the background, without throwing; the removal
				// may be lost if the state is restored.
				ft.commitAllowingStateLoss();
			
			}
			
		}
	}
	
	
	/**
	 * Parses categories with only ID and title.
	 * @param rawJson
	 * @return The categories, or null if the JSON is invalid.
	 */
	final ArrayList<Category> parseBasicCategories(String rawJson){
		
		// eliminate extra json data, if any
		String valid = rawJson.replaceAll("[^\\[]*(\\[.*)", "$1");
		
		ArrayList<Category> cats = new ArrayList<Category>();
		
		// parse each category
		try {
			
			// Any malformed element, or an element that is not an object, aborts the whole parse
			// and yields null rather than a partial list. An empty array gives an empty list.
			final JSONArray jsonArr = new JSONArray(valid);
			final int catArrSize = jsonArr.length();
			
			// create category objects
			for (int i = 0; i < catArrSize; i++) {
				
				
				// category json properties
				// ID: 		category ID
				// title: 	name of the category
				
				JSONObject currentCat = jsonArr.getJSONObject(i);
				
				Category cat = new Category();
				cat.setId(JsonUtils.getString(currentCat, "ID"));
				// The unused fields are set to empty strings, not left unset, so later consumers
				// see "" for them.
				cat.setItemCount("");
				cat.setTitle(JsonUtils.getString(currentCat, "title"));
				cat.setSubtitle("");
				cat.setSubcatIds("");
				cat.setSubcatTitles("");
				
				cats.add(cat);
			}
			
			
	        } catch (JSONException e) {
			
			e.printStackTrace();
			cats = null;
			
		}
		
		return cats;
	}
	
	/**
	 * Parses categories with only ID and title.
	 * @param rawJson
	 * @return The categories, or null if the JSON is invalid.
	 */
	final ArrayList<Category> parseBasicCategoriesAlt(String rawJson){
		
		// eliminate extra json data, if any
		String valid = rawJson.replaceAll("[^\\[]*(\\[.*)", "$1");
		
		ArrayList<Category> cats = new ArrayList<Category>();
		
		// parse each category
		try {
			
			final JSONArray jsonArr = new JSONArray(valid);
			final int catArrSize = jsonArr.length();
			
			// create category objects
			for (int i = 0; i < catArrSize; i++) {
				
				
				// category json properties
				// ID: 		category ID
				// title: 	name of the category
				
				JSONObject currentCat = jsonArr.getJSONObject(i);
				
				Category cat = new Category();
				cat.setId(JsonUtils.getString(currentCat, "ID"));
				cat.setItemCount("");
				cat.setTitle(JsonUtils.getString(currentCat, "title"));
				cat.setSubtitle("");
				cat.setSubcatIds("");
				cat.setSubcatTitles("");
				
				cats.add(cat);
			}
			
			
	        } catch (JSONException e) {
			
			e.printStackTrace();
			cats = null;
			
		}
		
		return cats;
	}
	
	
	
	/**
	 * Parses categories whose titles are dates in yyyyMMdd form.
	 * @param rawJson
	 * @return The categories, or null if the JSON is invalid.
	 */
	final ArrayList<Category> parseDatedCategories(String rawJson){
		
		// eliminate extra JSON data, if any
		String valid = rawJson.replaceAll("[^\\[]*(\\[.*)", "$1");
		
		ArrayList<Category> cats = new ArrayList<Category>();
		
		// parse each category
		try {
			
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			
			JSONArray jsonArr = new JSONArray(valid);
			final int catArrSize = jsonArr.length();
			
			// create category objects
			for (int i = 0; i < catArrSize; i++) {
				
				// category json properties
				// ID: 		category ID
				// title: 	name of the category
				
				JSONObject currentCat = jsonArr.getJSONObject(i);
				
				Category cat = new Category();
				cat.setId(JsonUtils.getString(currentCat, "ID"));
				
				String catWallCount = JsonUtils.getString(currentCat, "item_count");
				cat.setItemCount(catWallCount);
				
				String catName = JsonUtils.getString(currentCat, "title");
				
				
				// add category instance
				cat.setTitle(catName);
				// The subtitle stays empty when the title is not a yyyyMMdd date; the category is
				// still added.
				String date = "";
				try {
					
					Date date2 = sdf1.parse(catName);
					// Reformats the title from yyyyMMdd to yyyy-MM-dd for display, for example
					// 20XX0105 becomes 20XX-01-05.
					date = sdf2.format(date2);
					
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				
				cat.setSubtitle(date);
				
				cat.setSubcatIds("");
				cat.setSubcatTitles("");
				
				
				cats.add(cat);
			}
			
	        } catch (JSONException e) {
			
	        	e.printStackTrace();
	        	cats = null;
			
	        }
		
		return cats;
	}
	
	
	/**
	 * Parses categories with their item count, second title and subcategories.
	 * @param rawJson
	 * @return An array of {@link Category} objects, or null if the JSON is invalid.
	 */
	final ArrayList<Category> parseDetailedCategories(String rawJson){
		
		// eliminate extra json data, if any
		String valid = rawJson.replaceAll("[^\\[]*(\\[.*)", "$1");
		
		ArrayList<Category> categories = new ArrayList<Category>();
		
						
		// parse each category
		try {
					
				JSONArray jsonArr = new JSONArray(valid);
				final int catArrSize = jsonArr.length();
				
				// create category objects
				for (int i = 0; i < catArrSize; i++) {
					
					// category json properties
					// ID: 		category ID
					// title: 	name of the category
					// title2: 	second title of the category
					// subcats: subcategory IDs
					// subcat_titles: subcategory titles
					
					JSONObject currentCat = jsonArr.getJSONObject(i);
					
					Category cat = new Category();
				
					cat.setId( JsonUtils.getString(currentCat, "ID") );
					cat.setItemCount( JsonUtils.getString(currentCat, "item_count"));
					cat.setTitle( JsonUtils.getString(currentCat, "title") );
					cat.setSubtitle( JsonUtils.getString(currentCat, "title2") );
					cat.setSubcatTitles( JsonUtils.getString(currentCat, "subcat_titles") );
					cat.setSubcatIds( JsonUtils.getString(currentCat, "subcats") );
					
					
					// add category instance
					categories.add(cat);
				}
					
		} catch (JSONException e) {
					
					e.printStackTrace();
					categories = null;
					
		}
		
		return categories;
	}
	
	
	/**
	 * Used internally by this fragment. Return contents of the raw resource 
	 * named "cat_" followed by the given name as a string.  
	 * @param fileName The part of the resource name after "cat_".
	 * @return The contents as a string, or null if not found.
	 */
	final String readRawCategoryResource(String fileName){
		
		if(resources == null){
			return null;
		}
		
		// check for the correct resource Id for the json file
		final String resName = "cat_" + fileName;
		final String resType = "raw";
		final String resPackage = context.getPackageName();
		// getIdentifier returns 0 when no raw resource has this name, which leaves json as null.
		final int rawResId = resources.getIdentifier(resName, resType, resPackage);
		
		String json = null;
		
		if(rawResId != 0){

			InputStream is = null;
			
			try{
				
				is = resources.openRawResource(rawResId);
				
				if(is != null){
					
					// read the json string from the file
					json = readStream(is);
				}
				
			} finally {
				
				if(is != null){
					
					try {
						
						is.close();
						
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		return json;
	}

	/**
	 * Returns null when the file is missing, too old or unreadable. The age is in milliseconds and
	 * is compared directly with cachePersistForDays, so that value is used as milliseconds.
	 */
	final String readCachedFile(File f1, String fileName, boolean cachePersistence, long cachePersistForDays){
		
		String json = null;
		
		final File inFile = new File(f1, fileName);
		
		if(inFile.exists()){
			
			if(cachePersistence){
			
				// has file persisted too long? (age in milliseconds)
				final long now = System.currentTimeMillis();
				final long age = now - inFile.lastModified();
				
				// An age exactly equal to the limit still counts as fresh.
				if(age > cachePersistForDays){
					return json;
				}
			}
			
			
			FileInputStream fInput = null;
			
			try {
				
				fInput = new FileInputStream(inFile);
				json = readStream(fInput);
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
				
			} finally {
				
				if(fInput != null){
					try {
						
						fInput.close();
						
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}
			}
			
		}
		
		return json;
	}
	
	
	/**
	 * Read content from an InputStream. Used internally by 
	 * this fragment. The stream is closed when done.
	 * @param is InputStream to read.
	 * @return A String containing content of the InputStream.
	 */
	private String readStream(InputStream is){
		
		String json = null;
		BufferedInputStream bis = null;
		
		try {
			
			bis = new BufferedInputStream(is);
			// -1 is passed to StreamUtils.read as its first argument.
			byte[] converted = StreamUtils.read(-1, bis);
			if(converted != null){
				// Decodes the bytes with the platform default charset.
				json = new String(converted);
			}
			
		} finally {
			
			// Closing the buffered wrapper also closes the underlying stream; callers that close
			// it again get a second close.
			if(bis != null){
						
			try {
					 bis.close();
			} catch (IOException e) {
						e.printStackTrace();
			}
			
			}
		}
		
		return json;
	}
	
	
	/**
	 * Writes a json string to a file on Android internal storage. If the file 
	 * previously exists, the file will be overwritten. This method is used internally by this fragment.
	 * @param json Json string to write to file.
	 * @param dir An existing directory on internal storage.
	 * @param fileName The name of the file.
	 */
	final void writeFile(String json, File dir, String fileName){
		
		// An existing file is deleted first, so a write that fails midway leaves the file missing
		// or partial rather than the old content.
		File f = new File(dir, fileName);
		if(f.exists()){
			f.delete();
			f = new File(dir, fileName);
		}
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(f);
			// Encodes with the platform default charset, matching readStream. IO errors are only
			// logged; the caller gets no signal of failure.
			try {
				fos.write(json.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
