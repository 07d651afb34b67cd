/*
 * Runs the main browsing screen: it keeps a stack of category levels, shows each level's list in
 * the content frame, and handles the side drawer, image uploads from the camera or gallery, in-app
 * purchase checks and banner or interstitial ads. Five sparse arrays keyed by level hold each
 * level's id, level number, title, subcategory and item count, and currentLevel points at the top
 * entry. Clicks push entries through onItemPicked or onTagSelected and back presses pop them;
 * onSaveInstanceState and onCreate flatten and rebuild the stack. Purchase reports go to a server
 * through a TaskFragment, and a finished send_purchase_data task starts check_purchase for
 * pendingPurchase. The keys purchased_app and send_purchase_data in prefs3 link the purchase
 * results to ad and menu state.
 */
package com.solvelin.wpcasa;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solvelin.billing.inapp.BillingHelper;
import com.solvelin.billing.inapp.PurchaseCompletionListener;
import com.solvelin.billing.inapp.PurchaseInfo;
import com.solvelin.billing.inapp.PurchaseListener;
import com.solvelin.lib.login.AlertDialogFragment;
import com.solvelin.lib.login.AuthListener;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.wpcasa.bookmark.BookmarkWallpaperActivity;
import com.solvelin.wpcasa.bookmark.DownloadResultListener;
import com.solvelin.wpcasa.bookmark.TaskFragment;
import com.solvelin.wpcasa.bookmark.UploadWallpaperActivity;
import com.solvelin.wpcasa.bookmarkutils.DbManager;
import com.solvelin.wpcasa.comment.CommentActivity;
import com.solvelin.wpcasa.download.MyDownloadActivity;
import com.solvelin.wpcasa.exception.UploadException;
import com.solvelin.wpcasa.profile.ProfileActivity;
import com.solvelin.wpcasa.service.SyncIntentService;
import com.solvelin.wpcasa.share.ShareVia;
import com.solvelin.wpcasa.share.UploadDialogFragment;
import com.solvelin.wpcasa.uploadimg.UploadTask;
import com.solvelin.wpcasa.util.InstallerUtils;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes its login flow from LoginActivity. As a listener it gets dialog button and list callbacks,
 * TaskFragment download results, list item picks and drawer menu picks, and sends each to a branch
 * keyed by dialog name, task name or item id.
 */
public class WpcasaActivity extends LoginActivity implements AuthListener,
		DownloadResultListener, ItemActionListener, DrawerItemListener {

	/**
	 * Set by createImageFile and read when the camera returns with request code 5. Because it is
	 * static, it is shared by every instance of this activity, so it lives longer than any one of
	 * them.
	 */
	private static File lastPhotoFile;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Saved under catlist_gridview in prefs3, true by default. It is passed to the list fragment
	 * and picks the layout item's icon and title.
	 */
	private boolean gridView;
	private Menu optionsMenu;
	/**
	 * Saved under catlist_sortby in prefs3, true by default. It changes only when the list
	 * fragment accepts the new order.
	 */
	private boolean sortByTitle;
	private NavigationDrawerFragment menuFragment;
	private DrawerLayout drawerLayout;
	/**
	 * Copied from the application object in onCreate. The about_us dialog's positive button opens
	 * it.
	 */
	private String marketUrl;
	/**
	 * The app's default shared preferences. They hold purchase flags, the ad percentage,
	 * photo_source and list display choices, and are kept apart from the store that
	 * getPreferences() returns, which holds login and sync data.
	 */
	private SharedPreferences prefs3;
	WpcasaApp app;

	private DbManager bookmarkDb;

	/**
	 * Snapshot of login_state, taken in onPause and onSaveInstanceState. onRestart compares the
	 * live value with it to see whether login changed while the activity was hidden.
	 */
	private int loginState;
	/**
	 * Snapshot of is_login that goes with loginState, used in the same comparison.
	 */
	private boolean isLogin;
	/**
	 * Created only when tracking is on, and set to null in onDestroy. Every use checks for null
	 * except onRefresh.
	 */
	BillingHelper billingHelper;

	/**
	 * When this is non-null, a finished send_purchase_data task goes straight on to checkPurchase
	 * with it.
	 */
	PurchaseInfo pendingPurchase;
	private MenuItem purchaseMenuItem;
	private LinearLayout adLayout;
	private AdView adView;
	private AdRequest adRequest;
	private InterstitialAd interstitialAd;

	private AdRequest interstitialRequest;
	/**
	 * Drawn once in onCreate, in the range 0 inclusive to 1 exclusive. It is compared with a
	 * percentage divided by 100, so the interstitial loads with that chance. With 30, the
	 * threshold is 0.3: a draw of 0.25 loads it and 0.4 does not.
	 */
	private float randomFloat;
	/**
	 * Category id per level. Level 0 is the root and keys run without gaps from 0 up to
	 * currentLevel.
	 */
	private SparseArray<String> categoryIds;
	/**
	 * Maps each level to itself, so its size is the stack depth. onBackPressed removes entries by
	 * index, which matches the key only while keys have no gaps.
	 */
	private SparseIntArray categoryLevels;
	/**
	 * Title per level. It is shown in the action bar, and several menu rules compare it with fixed
	 * string resources.
	 */
	private SparseArray<String> categoryTitles;
	/**
	 * Subcategory per level. An empty string picks the shorter CategoryListFragment factory and
	 * lets the refresh item show.
	 */
	private SparseArray<String> subcategories;
	/**
	 * Item count per level, kept as a string. Back presses do not remove entries here; the next
	 * push to that level overwrites them.
	 */
	private SparseArray<String> itemCounts;
	/**
	 * Index of the top of the level stack. onCreate replaces the starting value, either from saved
	 * state or with 0 on a fresh start.
	 */
	private int currentLevel = 1;

	/**
	 * While false, leaving from the root level may show the loaded interstitial.
	 */
	boolean adShown = false;
	/**
	 * Lets updateAdVisibility request ads only on its first call that does not hide them.
	 */
	private int adLoadCount = 0;
	/**
	 * Passed to billingHelper.dispose in onDestroy, and must be true for the purchase menu item to
	 * show.
	 */
	boolean purchased = false;
	/**
	 * Body text of the disable_app dialog.
	 */
	String disableMessage = "";
	/**
	 * Link opened by the disable_app dialog's neutral button. When it is empty, that button only
	 * closes the activity.
	 */
	String disableLink = "";

	/**
	 * These listener objects take this activity as an argument.
	 */
	PurchaseListener purchaseListener = new PurchaseQueryListener(this);
	PurchaseCompletionListener connectionListener = new PurchaseFinishedListener(this);

	private String getPathFromUri(Uri uri) {
		String path = "";
		// A content URI resolves through the media store. A null cursor means the provider had
		// nothing to query, so the URI's own path is used instead, as with a file URI.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			path = uri.getPath();
		} else {
			// Reads the DATA column of the first row without checking whether the cursor is empty.
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
			path = cursor.getString(idx);
			cursor.close();
		}
		return path;
	}

	private void showCategory(String catId, String itemCount, String subcategory) {

		// The fragment is built from currentLevel, so callers must push or pop the stack before
		// calling this.
		FragmentManager manager = this.getSupportFragmentManager();

		Fragment fragment;
		// An empty or null subcategory picks the four-argument factory, and otherwise the
		// subcategory is passed on too.
		if (TextUtils.isEmpty(subcategory)) {
			fragment = CategoryListFragment.newInstance(currentLevel,
					app.rootCatId, catId, itemCount);
		} else {
			fragment = CategoryListFragment.newInstance(currentLevel,
					app.rootCatId, catId, itemCount, subcategory);
		}
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		// Replaces the list with the tag cat_list, which the sort, layout and showCategoryIfNeeded
		// code look up. It is not added to the back stack, so going back a level rebuilds the list
		// from the level arrays.
		fragmentTransaction.replace(R.id.ContentFrameLayout, fragment,
				"cat_list");
		fragmentTransaction.commit();
	}

	final void showDialogByName(String name) {
		// Each branch adds a dialog tagged with its own name. The click callbacks get that name
		// and branch on it. commitAllowingStateLoss lets a dialog be added even after the activity
		// has saved its state. A name with no branch does nothing.
		if (name.equals("about_us")) {
			String message = String
					.format(getString(R.string.app_about_content),
							app.supportEmail);
			message += "\n\n---------\n"
					+ getString(R.string.app_user_agreement);
			message += "\n\n---------\n" + getString(R.string.app_release_log);
			message += "\n\n---------\n" + getString(R.string.app_license);

			// Installs that did not come from the Play Store get a variant whose positive button
			// sends a contact email in place of opening marketUrl.
			if (!InstallerUtils.isFromPlayStore(getApplicationContext())) {
				AlertDialogFragment fragment = AlertDialogFragment.newInstance(
						"about_us_no_playstore", 2,
						getString(R.string.app_about_title), message,
						R.array.buttons_about_us_no_playstore, true);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(fragment, "about_us_no_playstore");
				fragmentTransaction.commitAllowingStateLoss();
			} else {

				AlertDialogFragment fragment = AlertDialogFragment.newInstance(
						"about_us", 3, getString(R.string.app_about_title),
						message, R.array.buttons_about_us, true);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.add(fragment, "about_us");
				fragmentTransaction.commitAllowingStateLoss();
			}
		} else if (name.equals("retry_connection")) {
			// The negative button closes the activity, and the positive button does nothing in
			// onPositiveClick.
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(
					"retry_connection", 3,
					getString(R.string.dialog_connection_problem),
					getString(R.string.dialog_connection_failed),
					R.array.buttons_retry_connection, true);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(fragment, "retry_connection");
			fragmentTransaction.commitAllowingStateLoss();
		} else if (name.equals("upload_image")) {
			// Item 0 takes a photo and item 1 picks one. onItemChosen handles them by position, so
			// this order must match there.
			String[] optionList = new String[] {
					getString(R.string.dialog_upload_option_take_photo),
					getString(R.string.dialog_upload_option_select_photo) };
			AlertDialogFragment fragment = AlertDialogFragment.newListInstance(
					"upload_image",
					getString(R.string.dialog_upload_title),
					optionList, true);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(fragment, "upload_image");
			fragmentTransaction.commitAllowingStateLoss();
		} else if (name.equals("disable_app")) {
			// The positive button emails support and closes, the negative button closes, and the
			// neutral button opens disableLink before closing.
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(
					"disable_app", 3, getString(R.string.app_disable_title),
					disableMessage, R.array.buttons_disable_app, false);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(fragment, "disable_app");
			fragmentTransaction.commitAllowingStateLoss();
		} else if (name.equals("interstitial_ad")) {
			// The ads library is set up right before each interstitial is shown.
			AppBrain.init(this);
			AppBrain.getAds().showInterstitial(this);

		}

	}

	private boolean isImageLargeEnough(String imagePath) {
		boolean large = false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, so outWidth and outHeight are filled without decoding pixels into
		// memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Both sides must be over 500 pixels: 800×500 fails and 501×501 passes. If decoding fails,
		// the sizes are set to -1, so the result is false.
		if (options.outWidth > 500 && options.outHeight > 500) {
			large = true;
		}
		return large;
	}

	/**
	 * Ignores catTitle and always opens collection "1".
	 */
	private void showEditorChoice(String catTitle) {
		app.trackScreen(String.format("/collecion/%s", "1"));

		FragmentManager manager = this.getSupportFragmentManager();

		Fragment fragment;
		fragment = CollectionFragment.newInstance("1", 1);

		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		// Added on top of the list with a back stack entry. When the top title is the editor
		// collection string, onBackPressed pops this entry and does not rebuild a list.
		fragmentTransaction.add(R.id.ContentFrameLayout, fragment,
				"editor_choice");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void deleteCategoryCache(String catId) {
		// Three ids map to cache file names. by_date gives cat_by_date.txt, by_color gives
		// cat_by_color.txt, and any other id gives a name like cat_42.txt for id 42.
		String fileName = "";
		if (catId.equals("by_date")) {
			fileName = "cat_by_date.txt";
		} else if (catId.equals("by_color")) {
			fileName = "cat_by_color.txt";
		} else {
			fileName = "cat_" + catId + ".txt";
		}

		// Cache files sit in a folder for each locale, for example cache/en_US, so the same
		// category is cached apart for each language.
		File cacheDir = new File(this.getCacheDir() + "/"
				+ Locale.getDefault().toString());
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File cacheFile = new File(cacheDir, fileName);

		if (cacheFile.exists()) {
			cacheFile.delete();
		}

	}

	private void sendContactEmail() {
		// Opens a chooser for a send intent to the support address. The subject is the contact
		// string, the app name and " (Android)".
		Intent contactEmailIntent = new Intent(Intent.ACTION_SEND);
		contactEmailIntent.setType("plain/text");
		contactEmailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { app.supportEmail });
		contactEmailIntent
				.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.email_contact_subject)+" "+
						getText(R.string.app_name) + " (Android)");
		String androidDetails = "\n";
		contactEmailIntent
				.putExtra(Intent.EXTRA_TEXT, androidDetails + "");

		startActivity(Intent.createChooser(contactEmailIntent,
				getText(R.string.contactus_button)));
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("MMddmmss").format(new Date());
		String imageFileName = "wpcasa" + timeStamp;
		File externalPath = Environment.getExternalStorageDirectory();
		File albumFile = new File(
				externalPath.getAbsolutePath()
						+ "/DCIM/wpcasa/WallpaperCASA/");
		if (!albumFile.exists()) {
			albumFile.mkdirs();
		}
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				albumFile /* directory */
		);
		// Remembered so onActivityResult can find the camera output by path, or delete it if the
		// user cancels.
		lastPhotoFile = image;
		Uri uri = Uri.fromFile(image);
		// Asks the media scanner to index the new file so it shows up in galleries.
		Intent refreshMedia = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(refreshMedia);

		return image;
	}

	public void initLoginManager() {
		// Setup runs asynchronously and reports to SetupFinishedListener. onCreate calls this only
		// when tracking is enabled, otherwise the helper stays null.
		billingHelper = new BillingHelper(getApplicationContext(),
				app.getPublicKey());
		billingHelper.enableDebugLogging(true);
		billingHelper.startSetup(new SetupFinishedListener(this));
	}

	@Override
	protected void onLoginSuccess(Bundle result) {
		super.onLoginSuccess(result);

		// The offset is local time minus server time, both read in the GMT+8 zone, in
		// milliseconds. If local shows 12:00:05 and the server says 12:00:00, TimeOffset becomes
		// 5000.
		String serverTime = result.getString("servertime");
		long diff = DateUtils.parseToMillis(
				DateUtils.formatCurrentTime("GMT+8"), "GMT+8")
				- DateUtils.parseToMillis(serverTime, "GMT+8");
		getPreferences().edit().putLong("TimeOffset", diff).commit();
		String gender = result.getString("nasgn");
		getPreferences().edit().putString("Gender", gender).commit();

		Toast.makeText(this, R.string.toast_login_success, Toast.LENGTH_SHORT)
				.show();

		// A different account from the last one clears LastSyncTime, so the next sync runs without
		// a saved sync time. onRestart repeats this check.
		String currentAccountId = getPreferences().getString("account_id", "0");
		String preAccountId = getPreferences().getString("Previous_AccountId",
				"0");
		if (!currentAccountId.equals(preAccountId)) {
			getPreferences().edit().putString("Previous_AccountId",
					currentAccountId).commit();
			getPreferences().edit().remove("LastSyncTime").commit();
		}
		if (menuFragment != null) {
			SharedPreferences prefs = getPreferences();
			String displayName = "";
			if (prefs != null) {
				displayName = prefs.getString("account_name", "");
			}
			menuFragment.onLogin(displayName);
		}
		// Starts the sync service with SyncType 2 after each login.
		Intent syncServiceIntent = new Intent();
		syncServiceIntent.setClassName(this,
				SyncIntentService.class.getName());
		syncServiceIntent.putExtra("SyncType", 2);
		startService(syncServiceIntent);
	}

	public void checkPurchase(PurchaseInfo purchase) {
		// Stays 0 if the package lookup fails, and is sent as text.
		int appVersionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Argument order is URL, account id, SKU, purchase token and version code. The task
		// reports back to onDownloadResult under the name check_purchase.
		String[] args = new String[] { "https://shop.example/iap/check",
				getAccountId(), purchase.getSku(), purchase.getPurchaseToken(),
				appVersionCode + "" };
		// Reuses a running task with the same tag so a second request does not start. The callback
		// is set again each time so results reach this instance, even after recreation.
		TaskFragment fragment = (TaskFragment) this.getSupportFragmentManager()
				.findFragmentByTag("check_purchase");
		if (fragment == null) {
			Bundle bundle = new Bundle();
			bundle.putStringArray("string_array", args);
			fragment = TaskFragment.newInstance("check_purchase",
					bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(fragment, "check_purchase");
			fragmentTransaction.commitAllowingStateLoss();
		}
		fragment.setDownloadCallback(this);
	}

	@Override
	public void onItemChosen(String dialogName, int itemPosition, String item) {
		// Only the upload_image dialog is handled, with positions matching the option order built
		// in showDialogByName.
		if (dialogName.equals("upload_image")) {
			switch (itemPosition) {
			case 0:
				// Take

				try {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Uri imageUri = null;
					File photoFile = null;
					try {
						// The camera writes to this new file because its URI is passed as
						// EXTRA_OUTPUT. The result arrives with request code 5.
						photoFile = createImageFile();

					} catch (IOException ex) {
						new UploadException("Cannot create ImageFile (take photo)", ex,
								app);
						ex.printStackTrace();
					}
					imageUri = Uri.fromFile(photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							imageUri);
					this
							.startActivityForResult(takePictureIntent,
									5);

				} catch (Exception ex) {
					new UploadException("clicked to take photo", ex, app);

				}
				break;
			case 1:

				// Pick

				try {
					// Opens the gallery. The result arrives with request code 6, where
					// getPathFromUri turns the returned URI into a file path.
					Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
					pickPhotoIntent.setType("image/*");
					this.startActivityForResult(pickPhotoIntent,
							6);
				} catch (Exception ex) {
					new UploadException("clicked to select photo", ex, app);

				}

				break;
			}
		}

	}

	@Override
	public void onResult(String dialogName, String param) {
	}

	@Override
	public void onItemPicked(String catId, String displayName,
			String itemCount, String subcategory) {
		// Increments before storing, because each array's new entry and showCategory both use the
		// new level. From level 1, picking a child writes every array at key 2.
		currentLevel++;
		categoryLevels.put(currentLevel, currentLevel);
		categoryTitles.put(currentLevel, displayName);
		categoryIds.put(currentLevel, catId);
		subcategories.put(currentLevel, subcategory);
		itemCounts.put(currentLevel, itemCount);
		showCategory(catId, itemCount, subcategory);
		// Rebuilds the menu so onPrepareOptionsMenu applies the new level's title and item
		// visibility.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	public void sendPurchaseData(PurchaseInfo purchase) {
		// When a task with this tag already exists, its arguments are left alone and only the
		// callback is rebound.
		TaskFragment fragment = (TaskFragment) this.getSupportFragmentManager()
				.findFragmentByTag("send_purchase_data");
		if (fragment == null) {
			int appVersionCode = 0;
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				appVersionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Argument order is URL, account id, order id, developer payload, SKU, purchase token
			// and version code.
			String[] args = new String[] { "https://shop.example/iap/buy",
					getAccountId(), purchase.getOrderId(), purchase.getDeveloperPayload(),
					purchase.getSku(), purchase.getPurchaseToken(), appVersionCode + "" };
			Bundle bundle = new Bundle();
			bundle.putStringArray("string_array", args);
			fragment = TaskFragment.newInstance(
					"send_purchase_data", bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(fragment, "send_purchase_data");
			fragmentTransaction.commitAllowingStateLoss();
		}
		fragment.setDownloadCallback(this);
	}

	@Override
	public void onPositiveClick(String dialogName) {
		if (dialogName.equals("about_us")) {
			// Opens the store page. If no app can handle the link, a centred toast explains
			// instead.
			Uri marketLink = Uri.parse(marketUrl);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, marketLink));
			} catch (Exception ex) {
				Toast marketError = Toast.makeText(WpcasaActivity.this,
						getText(R.string.note_android_market_is_not_available),
						Toast.LENGTH_LONG);
				marketError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				marketError.show();
			}

		} else if (dialogName.equals("about_us_no_playstore")) {
			sendContactEmail();
		} else if (dialogName.equals("retry_connection")) {
		} else if (dialogName.equals("disable_app")) {
			sendContactEmail();
			finish();
		}

	}

	@Override
	public void onDownloadResult(String taskName, String result) {
		if (taskName.equals("send_purchase_data")) {
			// Drops anything before the first opening brace so the JSON parser starts at the
			// object. For example, ok {"result_code":"1"} becomes {"result_code":"1"}.
			String jsonResultString = result.replaceAll("[^\\{]*(.*)[^\\}]*",
					"$1");
			// Defaults to 0, so a reply that cannot be parsed saves send_purchase_data as false.
			String resultCode = "0";
			try {
				JSONObject obj = new JSONObject(jsonResultString);
				resultCode = WallpaperUtils.getJsonString(obj, "result_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			boolean result_bool = resultCode.equals("1");
			prefs3.edit().putBoolean("send_purchase_data", result_bool)
					.commit();

			// Sending the purchase data comes before checking it. The check runs only after this
			// task reports, whatever its result.
			if (pendingPurchase != null) {
				checkPurchase(pendingPurchase);
			}
		} else if (taskName.equals("check_purchase")) {
			String jsonResultString = result.replaceAll("[^\\{]*(.*)[^\\}]*",
					"$1");
			// Defaults to 1, so an unparsable check reply takes the branch that saves
			// send_purchase_data as true. Codes other than 0 and 1 change no state.
			String resultCode = "1", resultMsg = null;
			try {
				JSONObject obj = new JSONObject(jsonResultString);
				resultCode = WallpaperUtils.getJsonString(obj, "result_code");
				resultMsg = WallpaperUtils.getJsonString(obj, "result_msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// "0" means the server did not confirm the purchase, so the ads come back.
			if (resultCode.equals("0")) {
				updateAdVisibility(false);
			} else if (resultCode.equals("1")) {
				boolean result_bool = true;
				prefs3.edit().putBoolean("send_purchase_data", result_bool)
						.commit();
			}

			// Any message the server returns is shown, whichever result code came with it.
			if (!TextUtils.isEmpty(resultMsg)) {
				Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNegativeClick(String dialogName) {
		if (dialogName.equals("retry_connection")) {
			finish();
		} else if (dialogName.equals("disable_app")) {
			finish();
		}
	}

	@Override
	public void onNeutralClick(String dialogName) {
		// The about_us neutral button emails support.
		if (dialogName.equals("about_us")) {
			sendContactEmail();
		} else if (dialogName.equals("disable_app")) {
			// The activity closes after this branch whether or not a link was opened.
			if (!TextUtils.isEmpty(disableLink)) {
				Uri marketLink = Uri.parse(disableLink);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, marketLink));
				} catch (Exception ex) {
					Toast marketError = Toast.makeText(getApplicationContext(),
							getText(R.string.note_android_market_is_not_available),
							Toast.LENGTH_LONG);
					marketError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					marketError.show();
				}
				app.trackEvent("ui_action", "disable_app_visit", disableLink, 0L);
			}
			finish();
		}
	}

	public void updateAdVisibility(boolean purchased) {
		// Saved first so onPrepareOptionsMenu can hide the purchase item based on this flag.
		prefs3.edit().putBoolean("purchased_app", purchased).commit();
		if (purchased) {
			adView.setVisibility(View.GONE);
		} else {

			// Only the first non-hiding call sends ad requests. Later calls just make the banner
			// visible again.
			if (adLoadCount == 0) {
				adLoadCount++;
				adView.loadAd(adRequest);
				// The percentage comes from prefs3 and defaults to 0, which never passes because
				// randomFloat is never negative.
				if (randomFloat < (float) prefs3.getFloat(
						"show_interstitial_ad_percentage_exit", 0f) / 100f) {
					interstitialAd.loadAd(interstitialRequest);
				}
			}
			adView.setVisibility(View.VISIBLE);
		}
		// Rebuilds the menu so the purchase item follows the new flag.
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	public void onTagSelected(String editorTag) {
		// Pushes a level with id "1", an empty subcategory and an empty count, titled with the
		// tag. onBackPressed pops the fragment back stack for this level only when the tag equals
		// the editor collection string, and otherwise rebuilds a list.
		currentLevel++;
		categoryLevels.put(currentLevel, currentLevel);
		categoryTitles.put(currentLevel, editorTag);
		categoryIds.put(currentLevel, "1");
		subcategories.put(currentLevel, "");
		itemCounts.put(currentLevel, "");
		showEditorChoice(editorTag);
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	public void onMenuItemSelected(String itemId) {
		if (itemId.equals("mybookmarks")) {
			// Bookmarks, uploads, profile and comments need login_state 1 and a logged-in session,
			// otherwise the login dialog opens. Downloads and logout have no such check.
			if (getLoginState() == 1
					&& isLoggedIn()) {
				Intent activityIntent = new Intent();
				activityIntent.setClassName(this,
						BookmarkWallpaperActivity.class.getName());
				startActivity(activityIntent);
			} else {
				showLoginDialog();
			}
		} else if (itemId.equals("myuploads")) {

			if (getLoginState() == 1
					&& isLoggedIn()) {
				Intent activityIntent = new Intent();
				activityIntent.setClassName(this,
						UploadWallpaperActivity.class.getName());
				startActivity(activityIntent);
			} else {
				showLoginDialog();
			}
		} else if (itemId.equals("mydownloads")) {
			app.trackScreen("/user/my_download");
			Intent activityIntent = new Intent(this, MyDownloadActivity.class);
			startActivity(activityIntent);
		} else if (itemId.equals("register_login")) {
			if (getLoginState() == 1
					&& isLoggedIn()) {
				Intent activityIntent = new Intent();
				activityIntent.setClassName(this,
						ProfileActivity.class.getName());
				startActivity(activityIntent);
			} else {
				showLoginDialog();
			}
		} else if (itemId.equals("mycomment")) {
			if (getLoginState() == 1
					&& isLoggedIn()) {
				Intent activityIntent = new Intent();
				activityIntent.setClassName(this,
						CommentActivity.class.getName());
				activityIntent.putExtra("selected_grid_cat", 3);
				startActivity(activityIntent);
			} else {
				showLoginDialog();
			}
		} else if (itemId.equals("logout")) {
			logout(true);
		}

		// The drawer is closed after any item, so the chosen screen or login dialog is not hidden
		// behind it.
		if (drawerLayout.isDrawerOpen(findViewById(R.id.WpcasaMenuLayout))) {
			drawerLayout.closeDrawer(findViewById(R.id.WpcasaMenuLayout));
		}
	}

	public void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void finish() {
		// onDestroy also closes the bookmark database if it is non-null.
		super.finish();
		if (bookmarkDb != null) {
			bookmarkDb.closeDb();
		}
	}

	// Start of LoginActivity Methods
	@Override
	protected void onLoginBusy() {
		super.onLoginBusy();
	}

	@Override
	protected void onLoginCancelled() {
		super.onLoginCancelled();
		// Returns the drawer to its logged-out state when login is abandoned.
		if (menuFragment != null) {
			menuFragment.onLogout();
		}
	}

	public void onRefresh() {
		// The developer payload is the MD5 of the current GMT+8 time. The flow uses request code
		// 1001, and its result goes back through onActivityResult into the billing helper. This
		// needs billingHelper, which exists only when tracking is on, the same condition that
		// shows the purchase item.
		String timestamp = DateUtils.formatCurrentTime("GMT+8");
		String signature = WallpaperUtils.md5(timestamp);
		billingHelper.launchPurchaseFlow(this, app.proSku, 1001,
				connectionListener, signature);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes 5 (camera) and 6 (gallery) are handled here. Code 4 from settings and any
		// other code falls through with no action.
		super.onActivityResult(requestCode, resultCode, data);

		// Without a billing helper (tracking off), every result is handled here.
		if (billingHelper == null
				|| !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			switch (requestCode) {
			case 5:

				// Take a Photo
				try {
					if (resultCode != RESULT_CANCELED) {
						// photo_source records where the upload came from: 1 for camera and 0 for
						// gallery.
						prefs3.edit().putInt("photo_source", 1).commit();
						// Reads the path from lastPhotoFile rather than from the returned intent,
						// because the camera was told to write there.
						String imagePath = lastPhotoFile.getAbsolutePath();
						if (imagePath != null) {
							if (!isImageLargeEnough(imagePath)) {
								Toast toast = Toast
										.makeText(
												this,
												getString(R.string.notify_toast_image_size_too_small),
												Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else {

								// Both camera and gallery paths open the same upload dialog. It
								// gets the file path, the activity to open afterwards, and
								// exit_parent_on_dismiss set to true.
								Fragment fragment = UploadDialogFragment
										.newInstance();
								Bundle args = new Bundle();
								args.putString("key_filepath",
										lastPhotoFile.getAbsolutePath());
								args.putString("key_pending_activity",
										UploadWallpaperActivity.class.getName());
								args.putBoolean("exit_parent_on_dismiss", true);
								fragment.setArguments(args);
								FragmentTransaction fragmentTransaction = getSupportFragmentManager()
										.beginTransaction();
								fragmentTransaction.add(fragment,
										"upload_fragment");
								fragmentTransaction.commitAllowingStateLoss();

							}
						}
					} else if (resultCode == RESULT_CANCELED) {
						if (resultCode == RESULT_CANCELED && lastPhotoFile != null) {
								// The empty placeholder made before the camera opened is deleted.
								// The MEDIA_MOUNTED broadcast for the external storage root asks
								// for a rescan so the deleted file drops out of the media index.
								lastPhotoFile.delete();
								this.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_MOUNTED, Uri
												.parse("file://"
														+ Environment
																.getExternalStorageDirectory())));
						}
					}
				} catch (Exception ex) {
					new UploadException("take photo", ex, app);

				}
				break;
			case 6:
				// A cancelled pick does nothing. Any failure reading the URI or path is wrapped in
				// an UploadException.
				if (resultCode != RESULT_CANCELED) {
					try {
						prefs3.edit().putInt("photo_source", 0).commit();
						Uri imageUri = null;
						imageUri = data.getData();
						String imagePath = getPathFromUri(imageUri);
						if (!isImageLargeEnough(imagePath)) {
							Toast toast = Toast
									.makeText(
											this,
											getString(R.string.notify_toast_image_size_too_small),
											Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							Fragment fragment = UploadDialogFragment
									.newInstance();
							Bundle args = new Bundle();
							args.putString("key_filepath", imagePath);
							args.putString("key_pending_activity",
									UploadWallpaperActivity.class.getName());
							args.putBoolean("exit_parent_on_dismiss", true);
							fragment.setArguments(args);
							FragmentTransaction fragmentTransaction = getSupportFragmentManager()
									.beginTransaction();
							fragmentTransaction.add(fragment,
									"upload_fragment");
							fragmentTransaction.commitAllowingStateLoss();
						}
					} catch (Exception ex) {
						new UploadException("select photo", ex, app);

					}
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only the root level leaves the screen. The interstitial shows on exit only when none was
		// shown, login_state is 0 and the ad has finished loading.
		if (currentLevel == 0) {
			this.setLoggedIn(false);
			finish();
			if (!adShown) {
				if (getLoginState() == 0) {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}

				}
			}
		} else {
			// The title is read before the pop because it decides how to go back. The editor
			// collection pops its fragment entry, and anything else rebuilds the parent level's
			// list.
			String currentTitle = categoryTitles.get(currentLevel);
			categoryIds.remove(currentLevel);
			// removeAt takes an index, not a key, which gives the same entry while keys run
			// 0..currentLevel without gaps. itemCounts keeps its entry.
			categoryLevels.removeAt(currentLevel);
			categoryTitles.remove(currentLevel);
			subcategories.remove(currentLevel);
			currentLevel--;
			if (currentTitle.equals(getString(R.string.cat_editor_collection))) {
				getSupportFragmentManager().popBackStack();
			} else {
				showCategory(categoryIds.get(currentLevel),
						itemCounts.get(currentLevel),
						subcategories.get(currentLevel));
			}
			ActivityCompat.invalidateOptionsMenu(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle needs the new configuration to keep its indicator right.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opens the bookmark database for writing before anything else. finish and onDestroy close
		// it.
		bookmarkDb = new DbManager(this);
		bookmarkDb.getWritableDb();
		setContentView(R.layout.activity_wpcasa);

		app = WpcasaApp.getInstance(this);

		// Stored versions below 7 clear LastSyncTime and then save 7, so this runs once per
		// install.
		if (getPreferences().getInt("DB_Version", 0) < 7) {
			getPreferences().edit().remove("LastSyncTime").commit();
			getPreferences().edit().putInt("DB_Version",
					7).commit();
		}

		prefs3 = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		sortByTitle = prefs3.getBoolean("catlist_sortby", true);
		gridView = prefs3.getBoolean("catlist_gridview", true);

		marketUrl = app.marketUrl;

		categoryIds = new SparseArray<String>();
		categoryLevels = new SparseIntArray();
		categoryTitles = new SparseArray<String>();
		subcategories = new SparseArray<String>();
		itemCounts = new SparseArray<String>();

		// Saved arrays are rebuilt by position, so index i becomes key i. rec_level uses only its
		// length, because each level maps to itself.
		if (savedInstanceState != null) {
			loginState = savedInstanceState.getInt("curlogin_state");
			isLogin = savedInstanceState.getBoolean("is_login");
			int[] intArray = savedInstanceState.getIntArray("rec_level");
			if (intArray != null) {
				for (int i = 0; i < intArray.length; i++) {
					categoryLevels.put(i, i);
				}
			}

			String[] stringArray = savedInstanceState
					.getStringArray("rec_id");
			if (stringArray != null) {
				for (int i = 0; i < stringArray.length; i++) {
					categoryIds.put(i, stringArray[i]);
				}
			}

			stringArray = savedInstanceState.getStringArray("rec_title");
			if (stringArray != null) {
				for (int i = 0; i < stringArray.length; i++) {
					categoryTitles.put(i, stringArray[i]);
				}
			}

			stringArray = savedInstanceState.getStringArray("parent_cats");
			if (stringArray != null) {
				for (int i = 0; i < stringArray.length; i++) {
					subcategories.put(i, stringArray[i]);
				}
			}

			stringArray = savedInstanceState.getStringArray("item_count");
			if (stringArray != null) {
				for (int i = 0; i < stringArray.length; i++) {
					itemCounts.put(i, stringArray[i]);
				}
			}

			// Restored directly, so it must match the rebuilt arrays. onSaveInstanceState writes
			// them together.
			currentLevel = savedInstanceState.getInt("current_level");

		} else {

			// A fresh start seeds level 0 with the root category. Its item count is the app's
			// rootItemCount, and it has no subcategory list.
			categoryIds.append(0, app.rootCatId);
			categoryLevels.append(0, 0);
			categoryTitles.append(0, getString(R.string.home_title));
			subcategories.append(0, "");
			itemCounts.append(0, app.rootItemCount + "");
			currentLevel = categoryLevels
					.get(categoryLevels.size() - 1);

			// Runs only on a fresh start, not when recreated from saved state.
			RemoteConfigTask task = new RemoteConfigTask(this,
					"Please waiting...");
			task.execute();

		}

		drawerLayout = (DrawerLayout) findViewById(R.id.WpcasaDrawerLayout);
		// Drawer open and close events go to DrawerToggleListener, which gets this activity twice,
		// as context and as listener.
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout,
				R.drawable.ic_drawer, 0, 0);
		drawerLayout.setDrawerListener(drawerToggle);

		// After recreation the drawer fragment is already attached, so a new one is made only when
		// none is found.
		menuFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.WpcasaMenuLayout);
		if (menuFragment == null) {

			menuFragment = NavigationDrawerFragment.newInstance();
			FragmentTransaction fragmentTransaction = this
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.WpcasaMenuLayout, menuFragment);
			fragmentTransaction.commit();
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_cat_0);
		getSupportActionBar().setTitle(getString(R.string.home_title));

		adLayout = (LinearLayout) findViewById(R.id.WpcasaAdLayout);
		adView = new AdView(this);
		adView.setAdUnitId(app.bannerAdUnitId);
		adView.setAdSize(AdSize.SMART_BANNER);

		// The banner request carries the gender saved at login. It is built once here, so a later
		// login does not change it.
		adRequest = new AdRequest.Builder().setGender(AppSettings.getGender(getPreferences())).build();

		adLayout.addView(adView);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(app.interstitialAdUnitId);
		interstitialRequest = new AdRequest.Builder().build();
		Random randomGenerator = new Random();
		randomFloat = randomGenerator.nextFloat();

		// With tracking on, ad visibility is decided after billing setup. With tracking off, ads
		// are turned on straight away.
		if (app.trackingEnabled) {
			initLoginManager();
		} else {
			updateAdVisibility(false);
		}

		Intent intent = new Intent(this, ClearCacheService.class);
		startService(intent);
		// On first run with root category "0", the filter dialog opens instead of the list and is
		// added only if not already present. Otherwise the list for the current level is shown.
		if (!prefs3.getBoolean("do_wallpaper_filter", false)
				&& app.rootCatId.equals("0")) {
			if (getSupportFragmentManager().findFragmentByTag(
					"wallpaper_filter") == null) {
				WallpaperFilterDialogFragment dialogFragment = WallpaperFilterDialogFragment
						.newInstance();
				dialogFragment.show(getSupportFragmentManager(),
						"wallpaper_filter");
			}
		} else {
			showCategoryIfNeeded();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		// Below API 14, uploading is hidden and the ShareVia entry point is disabled.
		// DONT_KILL_APP keeps the app running.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menu.findItem(R.id.action_upload).setVisible(false);
			ComponentName cn = new ComponentName(this,
					ShareVia.class);
			getPackageManager().setComponentEnabledSetting(cn,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}

		// The search view uses this activity's searchable settings, so queries go to whatever
		// search target the manifest declares for this component.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.action_search));
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed before the superclass tears the activity down.
		adView.destroy();
		super.onDestroy();
		// Removing the flag means onPrepareOptionsMenu falls back to true until updateAdVisibility
		// writes it again.
		prefs3.edit().remove("purchased_app").commit();
		if (billingHelper != null) {
			billingHelper.dispose(purchased);
		}
		// Cleared after disposal so onActivityResult stops passing results to it.
		billingHelper = null;
		if (bookmarkDb != null) {
			bookmarkDb.closeDb();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			// At the root the home button toggles the drawer. At deeper levels it works like back.
			if (currentLevel == 0) {
				drawerToggle.onOptionsItemSelected(item);
			} else {
				onBackPressed();
			}
			handled = true;
		} else if (itemId == R.id.action_upload) {
			if (getLoginState() == 1
					&& isLoggedIn()) {
				// Only one upload may run. An existing UploadTask instance blocks a new one with a
				// toast.
				if (UploadTask.getInstance() != null) {
					Toast toast = Toast.makeText(this,
							getString(R.string.notify_toast_single_upload_only),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				} else {
					System.gc();
					if (app.takePhotoEnabled) {
						showDialogByName("upload_image");
					} else {
						// Without takePhotoEnabled the gallery picker opens directly, skipping the
						// take/select dialog. Request code 6 is handled in onActivityResult.
						Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
						pickPhotoIntent.setType("image/*");
						startActivityForResult(pickPhotoIntent,
								6);
					}
				}
			} else {
				showLoginDialog();
			}
			handled = true;
		} else if (itemId == R.id.action_search) {
			handled = true;
		} else if (itemId == R.id.menu_about) {
			app.trackScreen("/general/about");
			showDialogByName("about_us");
			handled = true;
		} else if (itemId == R.id.menu_refresh) {
			// Deletes the level's cache file before rebuilding, so the new list does not load from
			// the old cache.
			deleteCategoryCache(categoryIds.get(currentLevel));
			showCategory(categoryIds.get(currentLevel),
					itemCounts.get(currentLevel),
					subcategories.get(currentLevel));
			handled = true;
		} else if (itemId == R.id.menu_settings) {
			app.trackScreen("/preference");
			Intent i = new Intent();
			i.setClassName(this, MyPreferenceActivity.class.getName());
			// Request code 4 has no case in onActivityResult.
			startActivityForResult(i, 4);
			handled = true;
		} else if (itemId == R.id.action_sort) {
			// Works out the flipped order first and saves it only if the fragment accepts it. The
			// item title then offers the reverse of the order now shown.
			boolean sortByTitle = !this.sortByTitle;
			CategoryListFragment fragment = (CategoryListFragment) getSupportFragmentManager()
					.findFragmentByTag("cat_list");
			if (fragment != null) {
				if (fragment.rotateCategories(sortByTitle)) {
					this.sortByTitle = !this.sortByTitle;
					if (this.sortByTitle) {
						item.setTitle(R.string.button_sort_z_a);
					} else {
						item.setTitle(R.string.button_sort_a_z);
					}
					prefs3.edit()
							.putBoolean("catlist_sortby", this.sortByTitle)
							.commit();
				}
			}
			handled = true;
		} else if (itemId == R.id.action_layout) {
			CategoryListFragment fragment = (CategoryListFragment) getSupportFragmentManager()
					.findFragmentByTag("cat_list");
			if (fragment != null) {
				// This branch leaves handled false, unlike the others.
				gridView = !gridView;
				prefs3.edit().putBoolean("catlist_gridview", gridView).commit();
				fragment.setGridMode(gridView);
				ActivityCompat.invalidateOptionsMenu(this);
			}

		} else if (itemId == R.id.action_purchase) {
			onRefresh();
			handled = true;

		} else if (itemId == R.id.menu_get_free_app) {
			// An empty account id is reported as "0" in the tracked event.
			String userCode = getAccountId();
			if (TextUtils.isEmpty(userCode))
				userCode = "0";
			app.trackEvent("ui_action", "more_free_apps", userCode, 0L);
			showDialogByName("interstitial_ad");
			handled = true;
		}

		return handled;
	}

	// Start of Activity life-cycle Methods
	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
		// Snapshot used by onRestart to see whether login changed while the activity was stopped.
		loginState = getPreferences().getInt("login_state",
				0);
		isLogin = getPreferences().getBoolean("is_login", false);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer indicator to the drawer's restored open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Defaults to true, so the purchase item stays hidden until updateAdVisibility has saved
		// the flag.
		boolean noAds = prefs3.getBoolean("purchased_app", true);
		purchaseMenuItem = menu.findItem(R.id.action_purchase);

		// The purchase item shows only at the root, with tracking on, purchased true and
		// purchased_app false.
		if (noAds || !app.trackingEnabled || !purchased || currentLevel != 0) {
			purchaseMenuItem.setVisible(false);
		} else {
			purchaseMenuItem.setVisible(true);
		}

		String catTitle = categoryTitles.get(currentLevel);
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Refreshing is offered only for category lists that have no subcategory list, and not for
		// search results.
		if (!TextUtils.isEmpty(subcategories.get(currentLevel))
				|| catTitle.equals(getString(R.string.cat_by_search))) {
			refreshItem.setVisible(false);
		} else {
			refreshItem.setVisible(true);
		}

		MenuItem sortItem = menu.findItem(R.id.action_sort);
		// Sorting is hidden for date, colour and search lists and at the root.
		if (catTitle.equals(getString(R.string.cat_by_date))
				|| catTitle.equals(getString(R.string.cat_by_color))
				|| catTitle.equals(getString(R.string.cat_by_search))
				|| currentLevel == 0) {
			sortItem.setVisible(false);
		} else {

			sortItem.setVisible(true);
		}
		if (sortByTitle) {
			sortItem.setTitle(R.string.button_sort_z_a);
		} else {
			sortItem.setTitle(R.string.button_sort_a_z);
		}

		MenuItem layoutItem = menu.findItem(R.id.action_layout);
		String catId = categoryIds.get(currentLevel);
		// Switching between grid and list is offered below the root, except for the by_search and
		// by_search_day ids.
		if (currentLevel > 0 && !catId.equals("by_search")
				&& !catId.equals("by_search_day")) {
			layoutItem.setVisible(true);
		} else {
			layoutItem.setVisible(false);
		}

		if (gridView) {
			layoutItem.setIcon(R.drawable.ic_action_list);
			layoutItem.setTitle(R.string.menu_listview);
		} else {
			layoutItem.setIcon(R.drawable.ic_action_grid);
			layoutItem.setTitle(R.string.menu_gridview);
		}

		// The editor collection hides refresh, sort and layout, overriding the checks above.
		if (catTitle.equals(getString(R.string.cat_editor_collection))) {
			refreshItem.setVisible(false);
			sortItem.setVisible(false);
			layoutItem.setVisible(false);
		}

		// Home logo and drawer indicator show only at the root. Deeper levels show the up arrow
		// that onOptionsItemSelected treats as back.
		getSupportActionBar().setDisplayShowHomeEnabled(currentLevel == 0);
		drawerToggle.setDrawerIndicatorEnabled(currentLevel == 0);
		getSupportActionBar().setTitle(categoryTitles.get(currentLevel));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		int curState = getPreferences().getInt("login_state",
				0);
		boolean isLogin = getPreferences().getBoolean("is_login", false);
		// Runs when login_state or is_login differs from the snapshot taken when the activity was
		// paused or saved.
		if (curState != loginState || (isLogin == !this.isLogin)) {

			// Only a change to a logged-in session repeats onLoginSuccess's account check, drawer
			// update and sync start. Becoming logged out does nothing here.
			if (isLogin && curState == 1) {
				String currentAccountId = getPreferences().getString(
						"account_id", "0");
				String preAccountId = getPreferences().getString(
						"Previous_AccountId", "0");
				if (!currentAccountId.equals(preAccountId)) {
					getPreferences().edit()
							.putString("Previous_AccountId", currentAccountId)
							.commit();
					getPreferences().edit().remove("LastSyncTime").commit();
				}
				if (menuFragment != null) {
					SharedPreferences prefs = getPreferences();
					String displayName = "";
					if (prefs != null) {
						displayName = prefs.getString(
								"account_name", "");
					}
					menuFragment.onLogin(displayName);
				}

				Intent syncServiceIntent = new Intent();
				syncServiceIntent.setClassName(this,
						SyncIntentService.class.getName());
				syncServiceIntent.putExtra("SyncType", 2);
				startService(syncServiceIntent);
			}

		}
		// Starts the cache service with the ClearOriginal action on every restart, in addition to
		// the plain start in onCreate.
		Intent serviceIntent = new Intent("com.solvelin.wpcasa.ClearOriginal");
		serviceIntent.setClass(getApplicationContext(), ClearCacheService.class);
		startService(serviceIntent);

	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		loginState = getPreferences().getInt("login_state",
				0);
		isLogin = getPreferences().getBoolean("is_login", false);
		outState.putInt("curlogin_state", loginState);
		outState.putBoolean("is_login", isLogin);

		// Each array is written by key from 0 to size minus 1, which assumes keys have no gaps.
		// itemCounts can be longer than the others because back presses do not remove its entries.
		String[] stringArray = new String[categoryIds.size()];
		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = categoryIds.get(i);
		}
		outState.putStringArray("rec_id", stringArray);

		int[] intArray = new int[categoryLevels.size()];
		for (int i = 0; i < intArray.length; i++) {
			// A missing key would read as 0 here and as null in the string arrays.
			intArray[i] = categoryLevels.get(i);
		}
		outState.putIntArray("rec_level", intArray);

		stringArray = new String[categoryTitles.size()];
		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = categoryTitles.get(i);
		}
		outState.putStringArray("rec_title", stringArray);

		stringArray = new String[subcategories.size()];
		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = subcategories.get(i);
		}
		outState.putStringArray("parent_cats", stringArray);

		stringArray = new String[itemCounts.size()];
		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = itemCounts.get(i);
		}
		outState.putStringArray("item_count", stringArray);

		// Saved last, alongside the arrays it indexes into.
		outState.putInt("current_level", currentLevel);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	// End of Activity life-cycle Methods

	public void showCategoryIfNeeded() {
		// A list already attached, for example after recreation, is left alone rather than
		// replaced.
		CategoryListFragment fragment = (CategoryListFragment) getSupportFragmentManager()
				.findFragmentByTag("cat_list");
		if (fragment == null) {
			showCategory(categoryIds.get(currentLevel),
					itemCounts.get(currentLevel),
					subcategories.get(currentLevel));
		}
	}

}
