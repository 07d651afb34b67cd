/*
 * Hosts the category browser: it loads category feeds, adds synthetic rows (popular, bookmarks, by
 * date, search, colour) and shows them in a list, with a navigation drawer and login handling
 * inherited from LoginActivity. Browsing spans up to three levels, tracked in navLevel.
 * startCatTask starts a CatListLoader that is handed uiHandler, loadCats builds displayedMessages,
 * and updateAdapter or showRootCats fill catAdapter. onBackPressed and the home button step back
 * using currentMessage's parent category. resetCats clears everything and reloads the root after a
 * refresh or a language change.
 */
package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.wpcasa.bookmark.BookmarkWallpaperActivity;
import com.solvelin.wpcasa.bookmarkutils.DbManager;
import com.solvelin.wpcasa.lib.CatMessage;
import com.solvelin.wpcasa.lib.FeedType;
import com.solvelin.wpcasa.util.CatFeedLoader;
import com.solvelin.wpcasa.util.FeedConnectionException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CatListActivity extends LoginActivity implements DrawerItemListener {
	GoogleAnalyticsTracker tracker;
	File cacheDir;
	ProgressBar progressBar;
	TextView progressText;
	/**
	 * List currently backing the screen; loadCats replaces it, showRootCats points it back at
	 * rootMessages, and the sort action reverses it in place.
	 */
	List displayedMessages;
	/**
	 * Top-level categories; resetCats sets this to null to force a reload, and loadCats searches
	 * it to restore a header title when going back from level 3.
	 */
	List rootMessages;
	/**
	 * Category the user is in; its category field is the parent id that onBackPressed returns to.
	 */
	CatMessage currentMessage;
	ListView catList;
	CatAdapter catAdapter;
	/**
	 * Locale text passed to buildFeedUrl; onCreate and language changes refresh it from the
	 * configuration.
	 */
	String localeName = Locale.US.toString();
	String currentCatId;
	WpcasaApp defaults;
	/**
	 * Flips between 1 and 2 each time the sort action reverses the list.
	 */
	int sortOrder = 1; 
	ActionBar actionBar;
	MenuItem sortMenuItem;
	private MenuItem homeMenuItem;
	
	/**
	 * Set by onBackPressed when leaving level 3; loadCats uses it once to take the header from the
	 * matching root entry, then clears it.
	 */
	private boolean returningFromSearch = false;
	/**
	 * Browsing depth, kept in 1..3 by changeNavLevel; level 1 is the root list with the drawer
	 * indicator.
	 */
	int navLevel = 1;
	/**
	 * False only when the display is 240 pixels wide or less, as set in onCreate.
	 */
	boolean isLargeScreen = true;
	/**
	 * Last ChildCatLoader started; when prefetchChildCats starts one per root entry, only the
	 * final one is kept here.
	 */
	private ChildCatLoader fetchTask;
	

	
	private DrawerFragment drawerFragment;
	private DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle; 

	
	
	private DbManager bookmarkHelper;
	
	/**
	 * Scans the whole list and returns the last entry whose id equals id, or null when none
	 * matches; null entries are skipped.
	 */
	public static CatMessage findMessageById(List messages, String id) {
		CatMessage result = null;
		Iterator<CatMessage> it = messages.iterator();
		CatMessage tmp = null;
		while (it.hasNext())
		{
			tmp = it.next();
			if(tmp != null && tmp.getMessageId().equals(id))
			{
				result = tmp;
			}
		}
		
		return result;
	}

	/**
	 * Uses 19 sp when the feed has a title and a non-empty subtitle, and 21 sp otherwise.
	 */
	public static void setTitleSize(CatMessage feed, TextView titleText) {
		String title = feed.getTitle();
		String subTitle = feed.getSubtitle();
		
		if (title != null && subTitle != null && !subTitle.equals("")) {
			titleText.setTextSize(19);
		} else {
			titleText.setTextSize(21);
		}
	}

	/**
	 * Builds displayedMessages for id synchronously: it fetches the feed through CatFeedLoader,
	 * then inserts synthetic rows depending on the mode. A null or empty id means the root
	 * category. If the fetch throws, the list stays as the empty list created first.
	 */
	final void loadCats(String id, boolean byDate, boolean byColor, boolean bySearch) {
		displayedMessages = new ArrayList<CatMessage>();
		
		if(id == null || id.equals("")) {
			id = defaults.rootCatId;
		}
		
		Resources res = getResources(); 
		
		try {
			// A search at the root fetches no feed; any other search id is fetched with the search
			// flag in the URL.
			if(bySearch) {
				if(!id.equals(defaults.rootCatId)) {
					displayedMessages = CatFeedLoader.loadCats(defaults.rootCatId, 
							defaults.bookmarksEnabled, res, cacheDir.getAbsolutePath(), FeedType.ANDROID_SAX_CAT, navLevel, 
							CatFeedLoader.buildFeedUrl(id, localeName, byDate, byColor, bySearch), id, false, byDate, byColor, bySearch, "com.solvelin.wpcasa");
				}
			}
			else{
				displayedMessages = CatFeedLoader.loadCats(defaults.rootCatId,
						defaults.bookmarksEnabled, res, cacheDir.getAbsolutePath(), FeedType.ANDROID_SAX_CAT, navLevel, 
						CatFeedLoader.buildFeedUrl(id, localeName, byDate, byColor, bySearch), id, false, byDate, byColor, bySearch, "com.solvelin.wpcasa");
			}

			// Root date or colour listings get no extra rows and are shown as fetched.
			if (id.equals(defaults.rootCatId) && (byDate || byColor)) {
			} else {
				// Plain root listing: every synthetic row carries the root id and is told apart by
				// flags. Each row goes in at a fixed index, so with only the avatar and search
				// flags on, the order is popular(0), bookmarks(1), first feed entry(2), search(3).
				if (id.equals(defaults.rootCatId) && !byDate && !bySearch) {
					CatMessage popularMessage = new CatMessage();
					popularMessage.setMessageId(defaults.rootCatId);
					popularMessage.setTitle(getString(R.string.cat_all_popular));
					popularMessage.setIconResId(R.drawable.ic_bydownload);
					popularMessage.setSelected(true);
					popularMessage.setVisible(false);
					popularMessage.setChildNames("");
					// Empty child names keep prefetchChildCats from starting a child loader for
					// this row.
					displayedMessages.add( 0, popularMessage);

					if (defaults.avatarEnabled) {
						CatMessage bookmarksMessage = new CatMessage();
						bookmarksMessage.setMessageId(defaults.rootCatId);
						bookmarksMessage.setTitle(getString(R.string.cat_by_users_bookmarks));
						bookmarksMessage.setVisible(false);
						bookmarksMessage.setItemCount(1000);
						bookmarksMessage.setStarred(true);
						bookmarksMessage.setChildNames("");
						displayedMessages.add(1, bookmarksMessage);
					}
					
					if (defaults.pushEnabled) {
						CatMessage byDateMessage = new CatMessage();
						byDateMessage.setMessageId(defaults.rootCatId);
						byDateMessage.setTitle(getString(R.string.cat_by_date));
						byDateMessage.setVisible(false);
						byDateMessage.setByDate(true);
						displayedMessages.add(2, byDateMessage);
					}

					if (defaults.searchEnabled) {
						CatMessage bySearchMessage = new CatMessage();
						bySearchMessage.setMessageId(defaults.rootCatId);
						bySearchMessage.setTitle(getString(R.string.cat_by_search));
						// Non-empty child names mark this as a row that prefetchChildCats loads
						// children for when it sits in rootMessages.
						bySearchMessage.setChildNames("7,14,30,all");
						bySearchMessage.setVisible(false);
						bySearchMessage.setBySearch(true);
						displayedMessages.add(3, bySearchMessage);
					}
				
					if (defaults.bookmarksEnabled) {
						CatMessage byColorMsg = new CatMessage();
						byColorMsg.setMessageId(defaults.rootCatId);
						byColorMsg.setTitle(getString(R.string.cat_by_color));
						byColorMsg.setVisible(false);
						byColorMsg.setByColor(true);
						displayedMessages.add(4, byColorMsg);
					}
				} else if(bySearch && navLevel == 2) {
					CatMessage fakeTitleCat = new CatMessage();
					
					CatMessage todayCat = new CatMessage();
					todayCat.setMessageId(defaults.rootCatId + "@" + 1);
					todayCat.setCategory(defaults.rootCatId);
					todayCat.setTitle(getString(R.string.by_search_today));
					todayCat.setVisible(false);
					todayCat.setBySearch(true);
					todayCat.setChildNames("Child...");
					
					displayedMessages.add(0, todayCat);
					CatMessage lastWeek = new CatMessage();
					lastWeek.setMessageId(defaults.rootCatId + "@" + 7);
					lastWeek.setCategory(defaults.rootCatId);
					lastWeek.setTitle(getString(R.string.by_search_last_week));
					lastWeek.setVisible(false);
					lastWeek.setBySearch(true);
					lastWeek.setChildNames("Child...");
					displayedMessages.add(1, lastWeek);
					
					
					CatMessage lastMonth = new CatMessage();
					lastMonth.setMessageId(defaults.rootCatId + "@" + 30);
					lastMonth.setCategory(defaults.rootCatId);
					lastMonth.setTitle(getString(R.string.by_search_last_month));
					lastMonth.setVisible(false);
					lastMonth.setBySearch(true);
					lastMonth.setChildNames("Child...");
					displayedMessages.add(2, lastMonth);
					
					CatMessage timeline = new CatMessage();
					timeline.setMessageId(defaults.rootCatId + "@" + "all");
					timeline.setCategory(defaults.rootCatId);
					timeline.setTitle(getString(R.string.by_search_all_time));
					timeline.setVisible(false);
					timeline.setBySearch(true);
					timeline.setChildNames("Child...");
					displayedMessages.add(3, timeline);
				} else if(!currentMessage.isBySearch()){
					CatMessage currentCat = currentMessage.copy();
					
					currentCat.setSelected(true);
					// When going back from level 3, the header takes its title, subtitle and id
					// from the root entry matching id, if one exists.
					if(returningFromSearch) {
						CatMessage item = findMessageById(rootMessages, id);
						if(item != null) {
							currentCat.setTitleAndSubtitle(item.getTitle(), item.getSubtitle());
							currentCat.setMessageId(item.getMessageId());
						}
					}
					else {
						currentCat.setTitleAndSubtitle(currentCat.getTitle(), currentCat.getSubtitle());
					}
					// Cleared here so that only the first load after going back uses the root
					// entry.
					returningFromSearch = false;
					currentCat.setChildNames("");
					currentCat.setSelected(true);
					currentCat.setBySearch(currentMessage.isBySearch());
					displayedMessages.add(0, currentCat);
				}
			}
		} catch (FeedConnectionException ce) {
			// Connection failures are reported as a toast only for date and search loads; other
			// loads just keep the list built so far.
			if(byDate || bySearch)
				Toast.makeText(CatListActivity.this, getString(R.string.dialog_connection_failed), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			// Any other error opens dialog 3, the connection error dialog with retry, OK and exit.
			showDialog(3);
			if (e != null) {
				Log.e("CatListActivity", "getCatsRss(): " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the progress views and starts a CatListLoader set up with the mode flags; the loader
	 * gets this activity and uiHandler.
	 */
	final void startCatTask(String id, boolean refresh, boolean pickedFromSearch, boolean byDate, boolean byColor, boolean bySearch) {
		progressBar.setVisibility(ProgressBar.VISIBLE);
		progressText.setVisibility(TextView.VISIBLE);
		CatListLoader catTask = new CatListLoader(this, uiHandler);
		
		catTask.setCatId(id);
		catTask.setRefresh(refresh);
		catTask.setPickedFromSearch(pickedFromSearch);
		catTask.setByDate(byDate);
		catTask.setByColor(byColor);
		catTask.setBySearch(bySearch);
		catTask.start();
	}
	
	/**
	 * Created when the object is constructed, so it exists before onCreate starts the first load.
	 */
	final Handler uiHandler = new CatListHandler(this);
	
	

	/**
	 * Rotates the last element to the front: for [H, c, b, a], add(0, a) gives [a, H, c, b, a],
	 * then remove(4) drops the old copy, leaving [a, H, c, b]. Empty lists are left alone.
	 */
	private void moveLastToFirst(List messages) {
		int last = messages.size();
		if(last > 0) {
			messages.add(0, messages.get(last-1));
			messages.remove(last);
		}
	}
	
	
	/**
	 * With refresh, the list is rotated first; the sort action relies on this to bring the header
	 * back to the top after a reverse.
	 */
	void updateAdapter(List messages, boolean refresh) {
		if(refresh)
			moveLastToFirst(messages);
		
		catAdapter.clear();
		Resources res = getResources();
        //Set category image
		if(messages != null && messages.size() > 0) {
	        for (int i = 0; i < messages.size(); ++i) {
	        	CatMessage message = (CatMessage)messages.get(i);
	        	// Icons are assigned only once; an item that already has one keeps it.
	        	if(message.getIconResId() == 0) {
	        		// Mode icons apply only at level 1. Otherwise the drawable named ic_cat_ plus
	        		// the id is looked up; getIdentifier yields 0 when no such drawable exists, so
	        		// the row has no icon and the lookup runs again next time.
	        		int resId =  
	        			message.isByDate()&& navLevel ==1 ? 
	        					R.drawable.ic_bydate : 
	        					message.isByColor()&& navLevel ==1 ? 
	        							R.drawable.ic_bycolor : 
	        								message.isBySearch()&& navLevel ==1 ? 
	        										R.drawable.ic_menu_search
	        										: 
	        										message.isStarred() ? R.drawable.ic_usersbookmarks : 
	        				res.getIdentifier("ic_cat_" + message.getMessageId(), "drawable", "com.solvelin.wpcasa");
	        		message.setIconResId(resId);
	        	}
	        	catAdapter.add((CatMessage)messages.get(i));
	        }
		}
        catAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts ChildCatLoader tasks ahead of navigation. Search at level 1 starts nothing. A null id
	 * with root rows loaded, and neither date nor colour mode, starts one loader per root row with
	 * non-empty child names. Any other call starts a single loader for id.
	 */
	final void prefetchChildCats(boolean refresh, String id, boolean byDate, boolean byColor, boolean bySearch) {
		if(bySearch && navLevel == 1) {
		}
		else if(id == null && rootMessages != null && rootMessages.size() > 0 && ! byDate && !byColor) {
			for (Iterator<CatMessage> it = rootMessages.iterator();it.hasNext();) {
				CatMessage item = it.next();
				if(item != null && item.getChildNames() !=null && !item.getChildNames().equals("")) {
					fetchTask = new ChildCatLoader(this, item.getMessageId(), refresh, item.isByDate(), item.isByColor(), item.isBySearch());
					fetchTask.start();
				}
			}
		}
		else {
			fetchTask = new ChildCatLoader(this, id, refresh, byDate, byColor, bySearch);
			fetchTask.start();
		}
	}

	/**
	 * Full reload: runs a ReloadTask with i and a wait message, detaches and drops the adapter and
	 * root list, starts a refreshed root load and returns to level 1. Always returns true, so it
	 * can serve as the menu result.
	 */
	private boolean resetCats(int i) {
		new ReloadTask(this, i, "Please waiting...").execute();
		catList.setAdapter(null);
		rootMessages = null;
		catAdapter = null;
		startCatTask(defaults.rootCatId, true, true, false, false, false);
		currentMessage = null;
		navLevel = 1;
		return true;
	}
	
	/**
	 * Moves navLevel by i and clamps it to 1..3; level 3 plus 1 stays 3, and level 1 minus 1 stays
	 * 1.
	 */
	void changeNavLevel(int i) {
		int tmpLevel = navLevel + i;
		if(tmpLevel > 3) {
			navLevel = 3;
		}
		else if(tmpLevel < 1) {
			navLevel = 1;
		}
		else {
			navLevel = tmpLevel;
		}
	}
	
	/**
	 * Returns to level 1 without a network load when rootMessages is already filled, re-enabling
	 * the drawer indicator and hiding sort; otherwise it starts a root load. Unlike updateAdapter,
	 * it recomputes every icon and resets each row's category to the root, which onBackPressed
	 * later reads.
	 */
	final void showRootCats() {
		displayedMessages = rootMessages;
		navLevel = 1;
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		drawerToggle.setDrawerIndicatorEnabled(true);
		actionBar.setLogo(R.drawable.ic_cat_0);
		actionBar.setTitle(getString(getApplicationInfo().labelRes));
		if(sortMenuItem != null) sortMenuItem.setVisible(false);
		if(rootMessages != null && rootMessages.size() > 0) {
			catAdapter.clear();
			Resources res = getResources();
	        for (int i = 0; i < rootMessages.size(); ++i) {
	        	CatMessage message = (CatMessage)rootMessages.get(i);
	        	// Here mode icons ignore navLevel, and an entry whose id is the same String
	        	// instance as rootCatId gets the download icon.
	        	int resId =  
	        			message.isByDate()?
	        					R.drawable.ic_bydate : 
	        					message.isByColor()? 
	        							R.drawable.ic_bycolor : 
	        								message.isBySearch()? 
	        										R.drawable.ic_menu_search
	        										: 
	        										message.isStarred() ? R.drawable.ic_usersbookmarks : 
	        											message.getMessageId() == defaults.rootCatId ? 
	        											R.drawable.ic_bydownload
	        											:
	        				res.getIdentifier("ic_cat_" + message.getMessageId(), "drawable", "com.solvelin.wpcasa");
	        	message.setIconResId(resId);
	        	message.setCategory(defaults.rootCatId);
	        	catAdapter.add((CatMessage)rootMessages.get(i));
	        }
	        catAdapter.notifyDataSetChanged();
		}
		else {
			startCatTask(defaults.rootCatId, false, false, false, false, false);
		}
	}
	
	/**
	 * Shows a toast, refreshes localeName so new feed URLs use the new locale, then reloads
	 * everything through resetCats.
	 */
	private void onLanguageChanged() {
		Toast.makeText(CatListActivity.this, getText(R.string.note_resetting_language), Toast.LENGTH_SHORT).show();
		
		updateLocaleName();
		resetCats(2);
	}

	private void updateLocaleName() {
		Configuration cf = getResources().getConfiguration();
		// Stores the configuration locale as text, such as en_US.
		localeName = "" + cf.locale;
	}

	@Override
	protected void onLoginSuccess(Bundle data) {
		super.onLoginSuccess(data);
		
		String lastModified = data.getString("lastmodified_bookmark");
		String src = data.getString("Sourcedevice");
		String rootCat = data.getString("Rootcatid");
		String serverTime = data.getString("servertime");
		
		// The offset is local time minus server time, both read as GMT+8 milliseconds; local
		// 12:00:05 against server 12:00:00 gives 5000.
		long timeOffset = DateUtils.parseToMillis(DateUtils.formatCurrentTime("GMT+8"), "GMT+8") - DateUtils.parseToMillis(serverTime, "GMT+8");
		getPreferences().edit().putLong("TimeOffset", timeOffset ).commit();
		Toast.makeText(this, R.string.toast_login_success, Toast.LENGTH_SHORT).show();
		if(drawerFragment != null) {
			SharedPreferences pref = getPreferences();
			// Falls back to an empty name, which setUserName shows as the profile title.
			String strValue = pref != null ? pref.getString("account_name", "") : "";
			drawerFragment.setUserName(strValue);
		}
	}
	
	@Override
	public void onMenuItemSelected(String messageId) {
		if(messageId.equals("mybookmarks")) {
			if(getLoginState() == 1 && isLoggedIn()) {
				Intent intent = new Intent(this, BookmarkWallpaperActivity.class);
				startActivity(intent);
			}
			else{
				showLoginDialog();
			}
		}
		else if(messageId.equals("mydownloads")) {
			tracker.trackPageView("/menuMyDownloads");
			Intent intent = new Intent();
			// Opens the system downloads screen through its public intent action.
			intent.setAction("android.intent.action.VIEW_DOWNLOADS");
			startActivity(intent);
		}
		else if(messageId.equals("register_login")) {
			showLoginDialog();
		}
		
		if(drawerLayout.isDrawerOpen(findViewById(R.id.left_drawer))) {
			drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
		}
	}

	@Override
	public void logout(boolean showToast) {
		super.logout(showToast);
		
		if(drawerFragment != null) {
			drawerFragment.showRegisterItem();
		}
	}
	
	/**
	 * Same reset of the drawer's first row as in logout.
	 */
	protected void onNotLoggedIn() {
		if(drawerFragment != null) {
			drawerFragment.showRegisterItem();
		}
	}

	/**
	 * Retry, OK and Exit buttons; onCreateDialog shows this as dialog 3.
	 */
	public Dialog createConnectionErrorDialog() {
		return new AlertDialog.Builder(this).setTitle(
				getString(R.string.dialog_connection_problem)).setMessage(
				getString(R.string.dialog_connection_failed))
				.setPositiveButton(R.string.dialog_retry,
						new RetryClickListener(this))
				.setNeutralButton(R.string.dialog_ok,
						new OkClickListener(this))
				.setNegativeButton(R.string.dialog_exit,
						new ExitClickListener(this)).create();
	}

	/**
	 * Fills the contact address into the about text and appends the user agreement and release
	 * log, separated by dashed lines.
	 */
	public Dialog createAboutDialog() {
		String message = String.format(getString(R.string.app_about_content),	"info@photo-site.example");
		
		return new AlertDialog.Builder(this)
				.setTitle(R.string.app_about_title)
				
				.setMessage(message + "\n\n---------\n"+ getString(R.string.app_user_agreement) + "\n\n---------\n"+ getString(R.string.app_release_log))
				.setNeutralButton(R.string.contactus_button,
						new ContactClickListener(this))
				.setPositiveButton(R.string.rate_app_button,
						new RateAppClickListener(this))
				.setNegativeButton(R.string.dialog_ok,
						new OkClickListener(this)).create();
	}

	/**
	 * Deletes cached category feeds (files starting with cat_, bySearch or byColor) from the same
	 * cat_rss folder that onCreate uses as cacheDir. listFiles returns null when the folder is
	 * missing, and that case is skipped.
	 */
	void clearCatCache() {
		File imageCacheDir = new File(MemoryUtils.getCacheDir(this), "WpcasaCache/cat_rss");
		if (imageCacheDir != null) {
			File[] files = imageCacheDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null
							&& (files[i].getName().startsWith("cat_") || 
									files[i].getName().startsWith("bySearch") ||
									files[i].getName().startsWith("byColor"))) {
						files[i].delete();
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4:
			if(data != null && data.getBooleanExtra("KEY_MSG_CHANGE_UI_LOCALE", false) ) {
				onLanguageChanged();
			}		
			break;
		}

	}

	@Override
	public void onBackPressed() {
		if(navLevel != 1 && currentMessage != null) {
			if(currentMessage != null && (currentMessage.getCategory()== null|| currentMessage.getCategory().equals(defaults.rootCatId)) && !currentMessage.isBySearch()) {
				showRootCats();
				currentCatId = defaults.rootCatId;
			}
			else {
				if(navLevel == 3) {
					catAdapter.clear();
					actionBar.setTitle(currentMessage.getTitle());
					startCatTask(currentMessage.getCategory(), false, false, false, false, currentMessage.isBySearch());
					currentCatId = currentMessage.getCategory();
					returningFromSearch = true;
					currentMessage.setCategory(defaults.rootCatId);
				}
				else {
					showRootCats();
				}
			}
			changeNavLevel(-1);
		}
		else {
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaults = WpcasaApp.getInstance(this);
		currentCatId = defaults.rootCatId;
		
		Locale locale = getResources().getConfiguration().locale;
		
		bookmarkHelper = new DbManager(this);
		bookmarkHelper.getWritableDb();
		
		setContentView(R.layout.cats);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
        
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout, R.drawable.ic_drawer, 0, 0); 
		drawerLayout.setDrawerListener(drawerToggle);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("YOUR_ANALYTICS_ACCOUNT_ID", 20, this);
		
		updateLocaleName();

		// An exception anywhere in this block is logged and skips the rest of setup, including the
		// first load and drawer setup; Integer.parseInt needs rootCatId to be numeric.
		try {
			progressBar = (ProgressBar)findViewById(android.R.attr.theme);
			progressText = (TextView) findViewById(R.id.progress_text_view); 
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.savedpreview_adView);
			AdView adView = new AdView(this, AdSize.BANNER,
					"YOUR_AD_UNIT_ID");
			layout.addView(adView);
			AdRequest request = new AdRequest();
			
			adView.loadAd(request);
			
			cacheDir = new File(MemoryUtils.getCacheDir(this), "WpcasaCache/cat_rss");
			WindowManager w = (WindowManager) getSystemService("window");
			int width = w.getDefaultDisplay().getWidth();

			// Displays at most 240 pixels wide count as small.
			if (width <= 240) {
				isLargeScreen = false;
			} else {
				isLargeScreen = true;
			}
			
			catList = (ListView) findViewById(R.id.catlist);
			catList.setFastScrollEnabled(true);
			catList.setTextFilterEnabled(true);
			catList.setOnItemClickListener(new CatItemClickListener(this));
			tracker.trackEvent("CatListing", "viewCat", "RootCat",Integer.parseInt(defaults.rootCatId));
			// First root load, with refresh, started before the drawer fragment is looked up.
			startCatTask(defaults.rootCatId, true, false, false, false, false);
			startService(new Intent(this, ClearCacheService.class));
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			drawerFragment = (DrawerFragment)fragmentManager.findFragmentById(R.id.left_drawer); 
			
			if(drawerFragment != null) {
				// When logged in, an empty name makes the first drawer row show the profile title.
				if(getLoginState() == 1 && isLoggedIn()) {
					drawerFragment.setUserName("");
				}
				else{
					drawerFragment.showRegisterItem();					
				}
			}
		}
		catch (Exception e) {
			if (e != null) {
				Log.i("CatListActivity", "" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 1:
			result = 
			new AlertDialog.Builder(this).setTitle(R.string.dialog_exist_app)
					.setPositiveButton(R.string.dialog_ok, 
							new ExitClickListener(this))
					.setNegativeButton(R.string.dialog_cancel,
							new OkClickListener(this)).create();
			break;
		case 2:
			result = createAboutDialog();
			break;
		case 3:
			result = createConnectionErrorDialog();
			break;
		default:
			result = null;
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		homeMenuItem = menu.findItem(android.R.id.home);

		sortMenuItem = menu.findItem(R.id.action_sort);
		sortMenuItem.setVisible(false);
		
		SearchManager searchManager = 
	               (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
	    searchView.setSearchableInfo(
	               searchManager.getSearchableInfo(getComponentName()));
		
		
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stopSession();
		bookmarkHelper.closeDb();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// At level 1 the home button toggles the drawer; at deeper levels, or if the toggle
			// declines, it acts as back.
			if(navLevel == 1 && drawerToggle.onOptionsItemSelected(item)) {
				// handled by the drawer toggle
			}
			else{
				onBackPressed();
			}
			break;
		case R.id.action_search:
			tracker.trackPageView("/menuSearch");
			break;
		case R.id.menu_about:
			tracker.trackPageView("/menuAbout");
			showDialog(2);
			break;
		case R.id.menu_refresh:
			result = resetCats(2);
			break;
		case R.id.menu_settings:
			tracker.trackPageView("/menuPreferences");
			Intent intent = new Intent();
			intent.setClassName(this, "com.solvelin.wpcasa.MyPreferenceActivity");
			startActivityForResult(intent, 4);
			break;
		case R.id.action_sort:
			// Works only below the root. Reversing and then calling updateAdapter with refresh
			// puts the header back on top: [H, a, b, c] reversed is [c, b, a, H], rotated to [H,
			// c, b, a]. sortOrder and the item title flip on each press.
			if (navLevel > 1 && displayedMessages != null) {
				Collections.reverse(displayedMessages);
				updateAdapter(displayedMessages, true);
				if (sortOrder == 1) {
					sortOrder = 2;
					item.setTitle(getText(R.string.button_sort_z_a));
				} else {
					sortOrder = 1;
					item.setTitle(getText(R.string.button_sort_a_z));
				}
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after state restore so it matches whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
