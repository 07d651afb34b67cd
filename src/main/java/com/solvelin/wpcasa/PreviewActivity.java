/*
 * Shows one wallpaper at a time from a paged list and lets the user swipe or tap through it, set
 * it as the wallpaper, download it in a chosen size, share it, bookmark it and open its comments.
 * The current item is addressed by position, whose remainder by pageSize indexes messages;
 * pageCursor and totalPages say which page of results is held. Crossing a page edge starts a
 * PageLoaderThread that reports to pageHandler, while each item change starts a
 * PreviewLoaderThread that reports to previewLoadedHandler, and showPreview puts previewBitmap
 * into the view chosen by previewMode. Download results arrive through two broadcast receivers
 * that are registered in onResume and unregistered in onPause. returnToCaller hands the page
 * cursor, mode and list back to the screen that started this one.
 */
package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.wpcasa.bookmark.CommentFragment;
import com.solvelin.wpcasa.bookmark.DownloadNotifier;
import com.solvelin.wpcasa.bookmark.MediaScanListener;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.lib.FullsizePreviewView;
import com.solvelin.wpcasa.lib.ImageTooLargeException;
import com.solvelin.wpcasa.lib.IoUtils;
import com.solvelin.wpcasa.lib.ThumbListDownloader;
import com.solvelin.wpcasa.lib.WallpaperMessage;
import com.solvelin.wpcasa.util.PageMath;
import com.solvelin.wpcasa.util.WallpaperSizes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own gesture listener: onTouchEvent feeds the detector only while canSwipe is set,
 * and onFling turns a horizontal fling into goNext or goPrevious. As DownloadNotifier it posts
 * per-wallpaper completion notifications through showDownloadNotification.
 */
public class PreviewActivity extends LoginActivity implements
		GestureDetector.OnGestureListener, DownloadNotifier {

	/**
	 * One-based number of the results page held in messages. goNext and goPrevious move it,
	 * showWallpaper steps it back when the slot is missing, and returnToCaller sends it back to
	 * the caller.
	 */
	private int pageCursor = 1;

	/**
	 * Sort order from the caller. Mode 3 makes page changes ask PageMath.randomPage for a page
	 * instead of stepping by one, and mode 5 raises pageSize to 40 in onCreate.
	 */
	private int sortByMode = 1;

	public static final int PREVIEW_MODE_FULLSIZE = 0;
	public static final int PREVIEW_MODE_FITSIZE = 1;
	public static final int PREVIEW_MODE_DEFAULT = 1;
	/**
	 * Picks the view that shows the bitmap. onCreate reads it from the intent and sets it to 3 in
	 * landscape, which matches neither constant, so every check against FULLSIZE takes its other
	 * branch and animatePageTransition plays nothing.
	 */
	int previewMode = PREVIEW_MODE_DEFAULT;

	/**
	 * Error codes for showErrorToast and showPreviewError. Each code puts its own string before
	 * the suffix; code 0 shows the suffix alone, and any other unknown code empties it.
	 */
	static final int ERROR_TYPE_PREVIEW = 1;
	static final int ERROR_TYPE_GENERAL = 2;
	static final int ERROR_TYPE_IMAGE_SIZE_LARGE = 3;

	/**
	 * Touch gate: it is cleared while a page or preview change is in flight, and set again by
	 * showPreview or when a page edge refuses the move, so one fling cannot start a second load.
	 */
	private boolean canSwipe = false;

	/**
	 * Passed to WallpaperSizes.resolveSize together with the display size to choose previewWidth
	 * and previewHeight.
	 */
	int sampleSize = 2;

	String wallpaperId;
	String wallpaperUrl;

	WallpaperMessage wallpaperMessage;

	int previewWidth;
	int previewHeight;
	/**
	 * Both limits start at the medium tier and are replaced in onCreate by the tier for the screen
	 * width. largeSizeLimit is compared with sizes in kilobytes and downloadSizeLimit with widths
	 * in pixels.
	 */
	private int largeSizeLimit = AppSettings.mediumFileSizeLimit;
	private int downloadSizeLimit = AppSettings.mediumWidthLimit;

	ImageButton setWallpaperButton;
	ImageButton downloadButton;
	ImageButton shareButton;
	ImageButton nextButton;
	ImageButton prevButton;
	ImageButton zoomButton;
	ImageButton backButton;
	ImageButton flagButton;
	private ImageButton commentButton;

	Bitmap previewBitmap;

	/**
	 * showWallpaper interrupts this thread, when it is set, before it starts a new
	 * PreviewLoaderThread.
	 */
	PreviewLoaderThread loaderThread;
	ProgressBar progressBar;
	ProgressBar loadingBar;
	String catLocale;
	DownloadManager downloadManager = null;

	/**
	 * Raw maps. activeDownloads is measured against AppSettings.maxDownloadTasks before a download
	 * starts. downloadFileNames maps a DownloadManager id to a file name under downloadDir, so the
	 * partial file can be deleted when that download fails.
	 */
	HashMap activeDownloads;
	HashMap downloadFileNames;

	/**
	 * Counts downloads started since the last interstitial was shown; it goes back to 0 only when
	 * one is shown.
	 */
	private int downloadCount = 0;
	/**
	 * Account id used for bookmarks and sharing. It holds "0" until getAccountId replaces it in
	 * onCreate and again after login.
	 */
	String userId = "0";

	private int totalPages;

	ThumbListDownloader thumbListDownloader;

	/**
	 * Index of the current item across pages; position % pageSize is its slot in messages.
	 */
	private int position;
	int pageSize = 15;

	/**
	 * Server-style timestamp format with seconds precision.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	ProgressDialog setWallpaperDialog;
	ProgressDialog progressDialog;
	private String sortDate;
	String colorId;
	private NotificationManager notificationManager;

	private FullsizePreviewView fullsizePreviewView;
	Display display;
	
	SharedPreferences preferences;

	/**
	 * Each handler is bound to this activity and takes results from one kind of worker: preview
	 * loads, set-wallpaper, downloads and page loads.
	 */
	final Handler previewLoadedHandler = new PreviewLoadedHandler(this);

	final Handler setWallpaperHandler = new SetWallpaperHandler(this);

	final Handler downloadHandler = new DownloadHandler(this);

	final Handler pageHandler = new PageLoadedHandler(this);
	/**
	 * WallpaperMessage items of the loaded page. It is returned to the caller as a parcelable
	 * list.
	 */
	ArrayList messages;
	private boolean searchMode;
	private String searchQueries;
	private boolean commentVisible;
	GoogleAnalyticsTracker tracker;
	private InterstitialAd interstitialAd;
	/**
	 * Gap in milliseconds between the device clock and the server clock, saved by onLoginSuccess
	 * and read back in onCreate.
	 */
	long timeOffset;
	WallpaperDataManager bookmarks;

	/**
	 * Puts the page cursor, preview mode and current list in RESULT_OK extras so the caller can
	 * resume at the same page, then finishes.
	 */
	final void returnToCaller() {

		Intent intent = new Intent();
		intent.putExtra("KEY_MSG_PAGE_CURSOR", pageCursor);
		intent.putExtra("KEY_MSG_PREVIEW_MODE", previewMode);
		intent.putParcelableArrayListExtra("KEY_MSG_MESSAGES", messages);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Null checks let this run with whatever buttons onCreate managed to find. The zoom button
	 * comes back only from INVISIBLE, so a zoom button set GONE in landscape stays hidden.
	 */
	final void showButtons() {
		if (downloadButton != null) {
			downloadButton.setVisibility(View.VISIBLE);
		}
		if (setWallpaperButton != null) {
			setWallpaperButton.setVisibility(View.VISIBLE);
		}
		if (shareButton != null) {
			shareButton.setVisibility(View.VISIBLE);
		}
		if (nextButton != null) {
			nextButton.setVisibility(View.VISIBLE);
		}
		if (prevButton != null) {
			prevButton.setVisibility(View.VISIBLE);
		}
		if (backButton != null) {
			backButton.setVisibility(View.VISIBLE);
		}
		if (flagButton != null) {
			flagButton.setVisibility(View.VISIBLE);
		}
		if (commentButton != null) {
			commentButton.setVisibility(View.VISIBLE);
		}
		if (zoomButton != null && zoomButton.getVisibility() == View.INVISIBLE) {
			zoomButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Centred short toast for a failed save.
	 */
	final void showSaveErrorToast() {
		Toast toast = Toast.makeText(this, R.string.note_cannot_save_image,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Every notification from this method uses the same id, the layout resource, so each new one
	 * replaces the last. Its content intent opens the category list and carries the icon id as the
	 * moodimg extra.
	 */
	final void showNotification(int largeIcon, int messageId,
			String contentText, boolean withTicker, String trackingKey) {
		CharSequence text = getText(messageId);
		CharSequence tickerText = (withTicker) ? contentText : null;
		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(largeIcon)
				.setTicker(tickerText).setWhen(System.currentTimeMillis())
				.setContentTitle(contentText).setContentText(text)
				.setContentIntent(createNotificationIntent(largeIcon)).build();

		notificationManager.notify(R.layout.status_bar_notifications,
				notification);
	}

	/**
	 * Uses the wallpaper id as the notification id, so each wallpaper gets its own entry and a
	 * repeat download of the same one replaces it. Integer.parseInt throws NumberFormatException
	 * for an id that is not numeric. FLAG_AUTO_CANCEL clears the entry once it is tapped.
	 */
	public final void showDownloadNotification(String contentText, boolean withTicker,
			String trackingKey, Intent intent) {
		CharSequence text = getText(R.string.note_wallpaper_downloaded_success);
		// When there is no ticker, this method passes an empty string, where showNotification
		// passes null.
		CharSequence tickerText = withTicker ? contentText : "";
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.stat_logo)
				.setTicker(tickerText).setWhen(System.currentTimeMillis())
				.setContentTitle(contentText).setContentText(text)
				.setContentIntent(pendingIntent).build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(Integer.parseInt(wallpaperId), notification);
	}

	/**
	 * With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
	 * refresh its moodimg extra.
	 */
	private PendingIntent createNotificationIntent(int moodImage) {
		Intent intent = new Intent(this, CatListActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("moodimg",
						moodImage);
		return PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Worked case: ERROR_TYPE_GENERAL with suffix ": timeout" shows the general error text
	 * followed by ": timeout". Type 0 shows the suffix as given, which is how plain messages are
	 * passed.
	 */
	private void showErrorToast(int errorType, String suffix) {
		if (errorType == ERROR_TYPE_PREVIEW) {
			suffix = getString(R.string.note_no_preview_found) + suffix;
		} else if (errorType == ERROR_TYPE_GENERAL) {
			suffix = getString(R.string.note_error_occurs) + suffix;
		} else if (errorType == ERROR_TYPE_IMAGE_SIZE_LARGE) {
			suffix = getString(R.string.note_image_size_too_large) + suffix;
		} else if (errorType != 0) {
			suffix = "";
		}
		Toast toast = Toast.makeText(this, suffix, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	private void fadeIn(View view) {
		Animation animation = AnimationUtils.loadAnimation(PreviewActivity.this,
				R.anim.preview_in);
		view.startAnimation(animation);
	}

	/**
	 * For id 123 and sizes {1920, 1080} this returns 123_1920x1080.jpg.
	 */
	String buildFileName(int[] previewSizes) {
		return wallpaperId + "_" + previewSizes[0] + "x" + previewSizes[1]
				+ ".jpg";
	}

	/**
	 * Looks up one download by id. A null cursor or an empty result gives a not-found toast;
	 * otherwise the toast shows the status text. The cursor is closed on both paths.
	 */
	public void showDownloadResult(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c == null || !c.moveToFirst()) {
			Toast.makeText(PreviewActivity.this, "Download not found!",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(PreviewActivity.this,
					getDownloadStatusText(c, downloadId), Toast.LENGTH_LONG)
					.show();
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Reads COLUMN_STATUS from the cursor's current row and turns it into toast text. The success
	 * and failure branches also act on the download.
	 */
	private String getDownloadStatusText(Cursor c, long downloadId) {
		String statusText = "";

		int statusColIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int statusColIndexValue = c.getInt(statusColIndex);

		switch (statusColIndexValue) {
		case DownloadManager.STATUS_PAUSED:
			statusText = "Download paused!";
			break;

		case DownloadManager.STATUS_PENDING:
			statusText = "Download pending!";
			break;

		case DownloadManager.STATUS_RUNNING:
			statusText = getString(R.string.note_wallpaper_download_in_progress);
			break;

		case DownloadManager.STATUS_SUCCESSFUL: {
			String fileName = c.getString(c
					.getColumnIndex(DownloadManager.COLUMN_TITLE));
			if (fileName != null) {
				// Removes every occurrence of appName from the title before it is shown.
				fileName = fileName.replace(appName, "");
			}
			statusText = getString(R.string.note_wallpaper_downloaded_success)
					+ fileName;
			// Only below HONEYCOMB_MR1 is the finished file passed to MediaScanListener, with its
			// path and media type and with this activity as both context and DownloadNotifier.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {

				String uriString = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

				String mediaType = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

				File file;
				try {
					// Turns the file URI from COLUMN_LOCAL_URI into an absolute path. A malformed
					// URI is only logged, and no scan starts.
					file = new File(new URI(uriString.toString()));
					String filePath = file.getAbsolutePath();

					new MediaScanListener(this, this, filePath,
							mediaType, fileName.replace(" - ", ""), true);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

		}
			break;

		case DownloadManager.STATUS_FAILED:
			String fileName = c.getString(c
					.getColumnIndex(DownloadManager.COLUMN_TITLE));
			if (fileName != null) {
				fileName = fileName.replace(appName, "");
			}
			int reasonIndex = c
					.getColumnIndex(DownloadManager.COLUMN_REASON);
			int reasonValue = c.getInt(reasonIndex);
			// The message starts with the numeric reason code, followed by its constant name when
			// it is one of the cases below, for example "#<code> ERROR_INSUFFICIENT_SPACE". A
			// reason that is not listed keeps just "#<code> ".
			String message = "#" + reasonValue + " ";
			switch (reasonValue) {
			case DownloadManager.ERROR_CANNOT_RESUME:
				message += "ERROR_CANNOT_RESUME";
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				message += "ERROR_DEVICE_NOT_FOUND";
				break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				message += "ERROR_FILE_ALREADY_EXISTS";
				break;
			case DownloadManager.ERROR_FILE_ERROR:
				message += "ERROR_FILE_ERROR";
				break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				message += "ERROR_HTTP_DATA_ERROR";
				break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				message += "ERROR_TOO_MANY_REDIRECTS";
				break;
			case DownloadManager.ERROR_UNKNOWN:
				message += "ERROR_UNKNOWN";
				break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				message += "ERROR_UNHANDLED_HTTP_CODE";
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				message += "ERROR_INSUFFICIENT_SPACE";
				break;
			}
			statusText = getString(R.string.note_wallpaper_downloaded_failed)
					+ fileName
					+ "\n"
					+ message
					+ "\n"
					+ getString(R.string.note_wallpaper_downloaded_check_my_download);

			// The source URI is read so it can be sent with the DownloadError tracking event
			// below.
			int columnUri = c.getColumnIndex(DownloadManager.COLUMN_URI);
			String uri = c.getString(columnUri);

			// get(downloadId) autoboxes the long to a Long key, so entries must have been stored
			// with Long keys to match. The partial file under downloadDir is deleted if it exists,
			// and then the mapping is dropped.
			String downloadedFile = (String) downloadFileNames.get(downloadId);
			if (downloadedFile != null) {
				File file = new File(downloadDir + downloadedFile);
				Log.i("PreviewActivity", "download corrupt file: " + file.getAbsolutePath());
				if (file.exists()) {
					Log.d("PreviewActivity", "Delete download corrupt file: "
							+ file.getAbsolutePath());
					file.delete();
				}
			}
			downloadFileNames.remove(downloadId);

			tracker.trackEvent("DownloadError", "downloadWallpaper", uri, 1);
			break;

		default:
			statusText = "Download is nowhere in sight";
			break;
		}
		return statusText;

	}

	/**
	 * Changes only the four action buttons. The navigation, zoom, back and comment buttons keep
	 * their state.
	 */
	private void setButtonsEnabled(boolean enabled) {
		setWallpaperButton.setEnabled(enabled);
		downloadButton.setEnabled(enabled);
		shareButton.setEnabled(enabled);
		flagButton.setEnabled(enabled);
	}

	/**
	 * Plays the exit animation before the next image loads. fillAfter holds the view in its end
	 * state until a later animation, such as the fade-in from showPreview, replaces it. Fit mode
	 * slides left for next and right for previous, full-size mode fades, and any other mode plays
	 * nothing.
	 */
	private void animatePageTransition(boolean next) {

		if (previewMode == PreviewActivity.PREVIEW_MODE_FITSIZE) {
			Animation animation;
			if (next) {
				animation = AnimationUtils.loadAnimation(PreviewActivity.this,
						R.anim.preview_out_left);
			} else {
				animation = AnimationUtils.loadAnimation(PreviewActivity.this,
						R.anim.preview_out_right);
			}
			animation.setFillAfter(true);
			previewImageView.startAnimation(animation);
		} else if (previewMode == PreviewActivity.PREVIEW_MODE_FULLSIZE) {
			Animation animation = AnimationUtils.loadAnimation(
					PreviewActivity.this, R.anim.preview_out_fade);
			animation.setFillAfter(true);
			fullsizePreviewView.startAnimation(animation);
		}

	}

	/**
	 * @param previewSizes
	 *            int array {width, height}
	 */
	void startDownload(final int[] previewSizes) {
		// Refuses a new download while activeDownloads holds maxDownloadTasks entries or more. The
		// toast includes the current count.
		if (activeDownloads.size() >= AppSettings.maxDownloadTasks) {

			showErrorToast(0,
					getString(R.string.note_wallpaper_download_too_much_connections)
							+ " # " + activeDownloads.size());

		} else {

			// The worker gets the {width, height} pair and reports to downloadHandler. The
			// download button is disabled here, and this method does not enable it again.
			DownloadThread downloadThread = new DownloadThread(
					PreviewActivity.this, downloadHandler, previewSizes);

			downloadThread.setWallpaperId(wallpaperId);
			downloadThread.start();

			downloadButton.setEnabled(false);

			// SHOW INTERSTITIAL ADS

			downloadCount++;
			// Once downloadCount reaches the preference threshold (default 10), the first
			// qualifying download only starts loading an ad. Later downloads show it, once it is
			// ready, with the chance given by the percentage preference. Showing the ad resets the
			// counter and drops it, so the next cycle loads a new one.
			int triggerCount = preferences.getInt("show_interstitial_download_count", 10);

			if (downloadCount >= triggerCount) {

				if (interstitialAd == null) {

					interstitialAd = new InterstitialAd(PreviewActivity.this,
							interstitialAdId);
					AdRequest r = new AdRequest();
					interstitialAd.loadAd(r);

				} else if (interstitialAd != null
						&& interstitialAd.isReady()) {

					float random = new Random().nextFloat();
					float percent = preferences.getFloat("show_interstitial_ad_percentage_download", 40f);
					
					// nextFloat returns a value in [0, 1). With the default 40 the test passes
					// when random is at most 0.4, so about 40 percent of the time; a setting of
					// 100 or more always passes.
					if (random <= (percent/100)) {
						
						interstitialAd.show();
						downloadCount = 0;
						interstitialAd = null;
						
					}
					
				}
			}
		}

	}

	/**
	 * Status 1 leaves both bars visible and any other code hides them. This class passes 2 on
	 * failure.
	 */
	void hideProgress(int statusCode) {
		if (statusCode != 1) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns a stream only for HTTP 200; any other status returns null, which downloadBitmap
	 * treats as no image. The content length is divided by 1000 to give kilobytes, so a body of
	 * 2,500,000 bytes counts as 2500 and is refused when largeSizeLimit is 2500 or less. An
	 * unknown length of -1 becomes 0 and passes.
	 */
	private InputStream openStream(String urlString) throws IOException,
			ImageTooLargeException {
		InputStream stream = null;
		URLConnection connection = new URL(urlString).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			int response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				int contentLength = httpConn.getContentLength() / 1000;

				if (contentLength >= largeSizeLimit) {
					// Image size too large
					Log.d("PreviewActivity", "Image size too LARGE - ContentLength: "
							+ contentLength + "kb | " + urlString);
					tracker.trackEvent("PreviewImageTooLargeError",
							"downloadWallpaper", urlString, contentLength);
					throw new ImageTooLargeException(contentLength);
				} else {
					stream = httpConn.getInputStream();
				}
			}
		} catch (ImageTooLargeException ite) {
			throw ite;
		} catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		return stream;
	}

	/**
	 * Returns null on a connection failure, a decode failure or a non-200 response. Only
	 * ImageTooLargeException reaches the caller.
	 */
	private Bitmap downloadBitmap(String url) throws ImageTooLargeException {
		Bitmap bitmap = null;
		try {
			InputStream stream = openStream(url);
			if (stream != null) {
				bitmap = PageMath.decodeBitmap(stream);
				stream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ImageTooLargeException ite) {
			throw ite;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The fragment tag serves as the open/closed state. If the fragment is found, the panel is
	 * open and gets removed; if not, a new one is added, with editing allowed only when the login
	 * state is 1 and a session is active. commentVisible and the action buttons change with it, so
	 * onBackPressed closes the panel before it leaves.
	 */
	final void toggleComment() {

		boolean allowEdit = (getLoginState() == 1 && isLoggedIn());

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_down,
				R.anim.fragment_up);

		CommentFragment fragment = (CommentFragment) getSupportFragmentManager()
				.findFragmentByTag("tag_comment");

		if (fragment == null) {
			tracker.trackEvent("ui_action", "comment_view", wallpaperId, 0);
			setButtonsEnabled(false);
			commentVisible = true;
			fragment = new CommentFragment();

			Bundle args = new Bundle();
			args.putBoolean("show_edit", allowEdit);
			args.putString("wallpaper_id", wallpaperId);
			fragment.setArguments(args);

			transaction
					.replace(R.id.PreviewCommentFrameLayout, fragment, 
							"tag_comment");
			transaction.commit();
		} else {
			setButtonsEnabled(true);
			commentVisible = false;
			hideKeyboard();
			transaction.remove(fragment);
			transaction.commit();
		}
	}

	/**
	 * Needs a focused view for its window token. With nothing focused, it does nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Moves forward one item within the page. On the last filled slot it loads the next page,
	 * starting at slot 0. Worked case with pageSize 15 and a full page: position 29 is slot 14, so
	 * it loads a page, while position 20 is slot 5 and simply shows slot 6. On the last page
	 * canSwipe is restored at once, because no load will set it.
	 */
	final void goNext() {
		int pos = position % pageSize;
		canSwipe = false;
		if (pos == messages.size() - 1) {
			if (pageCursor == totalPages) {
				showErrorToast(0, "" + getText(R.string.dialog_this_is_last_page));
				canSwipe = true;
			} else {
				animatePageTransition(true);
				progressBar.setVisibility(View.VISIBLE);
				position = 0;

				// Sort mode 3 asks PageMath.randomPage for the page number instead of
				// incrementing.
				if (sortByMode == 3) {

					ArrayList listHistory = new ArrayList(pageCursor);
					pageCursor = PageMath.randomPage(totalPages,
							listHistory);

				} else {
					pageCursor++;
				}

				Log.d("PreviewActivity", "goNext(): Load next rss, position:[" + position
						+ "]");
				// The page thread carries every filter of the current list, so the new page
				// continues the same query. Its result comes back through pageHandler.
				PageLoaderThread downloader = new PageLoaderThread(PreviewActivity.this,
						pageHandler);
				downloader.setSearchMode(searchMode);
				downloader.setSearchQueries(searchQueries);
				downloader.setSortByMode(sortByMode);
				downloader.setPageCursor(pageCursor);
				downloader.setCategoryId(categoryId);
				downloader.setPosition(0);
				downloader.setSortDate(sortDate);
				downloader.start();
			}
		} else {
			animatePageTransition(true);
			progressBar.setVisibility(View.VISIBLE);
			++position;
			showWallpaper(position % pageSize);
		}
	}

	/**
	 * Both are set to the app's root category in onCreate. categoryId is then replaced by the
	 * intent extra, while defaultCategory keeps the root id used for bookmarks.
	 */
	protected String defaultCategory;
	protected String categoryId;

	final void goPrevious() {
		canSwipe = false;
		// Like goNext, the slot within the page decides: position 15 with pageSize 15 is the
		// first slot of its page.
		if (position % pageSize == 0) {
			if (pageCursor == 1) {
				showErrorToast(0, "" + getText(R.string.dialog_this_is_first_page));
				canSwipe = true;
			} else {
				animatePageTransition(false);
				progressBar.setVisibility(View.VISIBLE);
				// Going back across a page edge targets the slot pageSize - 1, and that slot is
				// passed to the loader so the previous page opens at its end.
				position = pageSize - 1;

				if (sortByMode == 3) {

					ArrayList listHistory = new ArrayList(pageCursor);
					pageCursor = PageMath.randomPage(totalPages,
							listHistory);

				} else {
					pageCursor--;
				}

				PageLoaderThread downloader = new PageLoaderThread(PreviewActivity.this,
						pageHandler);
				downloader.setSearchMode(searchMode);
				downloader.setSearchQueries(searchQueries);
				downloader.setSortByMode(sortByMode);
				downloader.setPageCursor(pageCursor);
				downloader.setCategoryId(categoryId);
				downloader.setPosition(position);
				downloader.setSortDate(sortDate);
				downloader.start();
			}
		} else {
			animatePageTransition(false);
			progressBar.setVisibility(View.VISIBLE);
			position--;
			showWallpaper(position % pageSize);
		}
	}

	/**
	 * The icon offers the opposite action: zoom-out while in full-size mode, zoom-in in fit mode
	 * or any other mode.
	 */
	final void updateZoomIcon() {
		if (previewMode == PREVIEW_MODE_FULLSIZE) {
			zoomButton.setImageResource(R.drawable.btn_zoomout);
		} else {
			zoomButton.setImageResource(R.drawable.btn_zoomin);
		}
	}

	/**
	 * After the base login handling, this stores the clock offset, refreshes the account id and
	 * sets the bookmark icon to match whether this user has saved the current wallpaper.
	 */
	@Override
	protected void onLoginSuccess(Bundle b) {
		super.onLoginSuccess(b);

		String serverTime = b.getString("servertime");
		
		// Both times are read as GMT+8. For example, a device time of 12:00:05 and a server time
		// of 12:00:00 give an offset of 5000 ms.
		long calculatedTimeOffset = DateUtils.parseToMillis(DateUtils.formatCurrentTime("GMT+8"),
				"GMT+8")
				- DateUtils.parseToMillis(serverTime, "GMT+8");

		getPreferences().edit().putLong("TimeOffset", calculatedTimeOffset).commit();

		Toast.makeText(this, R.string.toast_login_success, Toast.LENGTH_SHORT)
				.show();

		userId = getAccountId();

		if (bookmarks.isSaved(userId, wallpaperId)) {
			flagButton.setImageResource(R.drawable.ic_bookmarkb);

		} else {
			flagButton.setImageResource(R.drawable.barbtn_bookmark);
		}

	}

	/**
	 * Resets the bookmark icon and disables bookmark and navigation until a preview is ready,
	 * looks up the slot's message and preview size, then starts a PreviewLoaderThread. A slot past
	 * the end of messages steps pageCursor back and returns to the caller.
	 */
	public void showWallpaper(int position) {

		flagButton.setImageResource(R.drawable.barbtn_bookmark);

		flagButton.setEnabled(false);
		nextButton.setEnabled(false);
		prevButton.setEnabled(false);

		WallpaperMessage message = null;
		try {
			message = (WallpaperMessage) messages.get(position % pageSize);
		} catch (IndexOutOfBoundsException e) {
			hideProgress(2);
			showErrorToast(0, "" + getText(
					R.string.note_no_preview_found));
			pageCursor--;
			returnToCaller();
			return;
		}
		wallpaperId = message.getParentId();

		this.wallpaperMessage = message;

		// previewWidth and previewHeight decide later, in loadPreviewBitmap, whether the loaded
		// preview can be reused for a request.
		int[] sizes = WallpaperSizes.resolveSize(display.getWidth(), display.getHeight(), message, sampleSize);
		previewWidth = sizes[0];
		previewHeight = sizes[1];

		if (previewMode == PREVIEW_MODE_FITSIZE) {
			Animation animation = AnimationUtils.loadAnimation(
					PreviewActivity.this, R.anim.preview_in_zoom);
			titleView.setAnimation(animation);
		}

		titleView.setText(PageMath.formatText(message.getTitle()));

		if (loaderThread != null) {
			loaderThread.interrupt();
		}

		new PreviewLoaderThread(PreviewActivity.this,
				previewLoadedHandler).start();

	}

	/**
	 * Clears the view of the other mode first, then shows previewBitmap in the view for
	 * previewMode. A null bitmap is tracked as a preview error and shown in a toast. canSwipe is
	 * set on both paths so gestures resume.
	 */
	final void showPreview() {
		if (previewBitmap != null) {
			clearPreview();

			if (previewMode == PREVIEW_MODE_FULLSIZE) {
				fadeIn(fullsizePreviewView);

				fullsizePreviewView.setBitmap(previewBitmap);
				fullsizePreviewView.invalidate();
				fullsizePreviewView.setVisibility(View.VISIBLE);

				titleView.setVisibility(View.GONE);
			} else {

				fadeIn(previewImageView);

				BitmapDrawable drawable = (BitmapDrawable) previewImageView
						.getDrawable();
				if (drawable != null) {

					// Recycles the bitmap the image view held before the new one is set. Nothing
					// else may draw that old bitmap afterwards.
					Bitmap b = drawable.getBitmap();
					if (b != null) {

						b.recycle();
					}
				}

				previewImageView.setImageBitmap(previewBitmap);
				previewImageView.invalidate();
				previewImageView.setVisibility(View.VISIBLE);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			String url = wallpaperId + "_" + previewWidth + "x" + previewHeight;
			tracker.trackEvent("PreviewError", "preview", url, ERROR_TYPE_PREVIEW);
			showErrorToast(ERROR_TYPE_PREVIEW, "");
		}
		canSwipe = true;
	}

	/**
	 * Empties the view that the current mode does not use. In full-size mode that is the image
	 * view and the title; in any other mode it is the full-size view.
	 */
	final void clearPreview() {

		if (previewMode == PREVIEW_MODE_FULLSIZE) {
			if (previewImageView != null) {

				previewImageView.setImageBitmap(null);
				previewImageView.invalidate();
				previewImageView.setVisibility(View.GONE);

				titleView.setVisibility(View.GONE);
			}
		} else {

			if (fullsizePreviewView != null) {

				fullsizePreviewView.setBitmap(null);
				fullsizePreviewView.invalidate();

				fullsizePreviewView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the view for the current mode on first use and shows previewBitmap in it. Unlike
	 * showPreview, it neither recycles the old bitmap nor fades in.
	 */
	final void initPreviewView() {
		if (previewMode == PREVIEW_MODE_FULLSIZE) {
			if (fullsizePreviewView == null) {
				fullsizePreviewView = (FullsizePreviewView) findViewById(android.R.attr.label);
			}

			fullsizePreviewView.setBitmap(previewBitmap);
			fullsizePreviewView.invalidate();

			fullsizePreviewView.setVisibility(View.VISIBLE);
		} else {
			if (previewImageView == null) {
				previewImageView = (ImageView) findViewById(R.id.savedpreview_simpleView);
			}

			previewImageView.setImageBitmap(previewBitmap);
			previewImageView.invalidate();

			previewImageView.setVisibility(View.VISIBLE);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected String appName = "wallpapercasa";

	/**
	 * Built at construction from the external storage root and appName, ending in
	 * /wallpapercasa/download/. Failed partial files are looked up here.
	 */
	protected String downloadDir = Environment.getExternalStorageDirectory()
			+ "/" + appName + "/download/";

	public Bitmap loadBitmap(String bitmap_url) throws ImageTooLargeException {
		return downloadBitmap(bitmap_url);
	}

	/**
	 * Reuses previewBitmap when the requested size equals the preview size and downloads that size
	 * otherwise. For example, with a 480x800 preview a request of {480, 800} returns the same
	 * object, so callers must not recycle it.
	 */
	Bitmap loadPreviewBitmap(int[] previewSizes) throws ImageTooLargeException {
		Bitmap bitmap = null;
		if (previewWidth == previewSizes[0]
				&& previewHeight == previewSizes[1]) {
			bitmap = previewBitmap;

		} else {

			String imageUrl = WallpaperSizes.buildThumbImageUrl(wallpaperMessage,
					previewSizes[0], previewSizes[1], -1);
			bitmap = downloadBitmap(imageUrl);
		}
		return bitmap;
	}

	protected void refresh() {
	}

	/**
	 * Path relative to storage: wallpapercasa/download/.
	 */
	protected String downloadPath = appName + "/" + "download" + "/";
	protected String thumbListCacheDir = "WpcasaCache/thumblist";

	/**
	 * Account key passed to tracker.startNewSession in onCreate.
	 */
	protected String analyticsKey = "UA-XXXXXXXX-X";

	/**
	 * Ad unit ids for the banner built in onCreate and the interstitial built in startDownload.
	 */
	protected String adBannerId = "YOUR_ADMOB_BANNER_ID";
	protected String interstitialAdId = "YOUR_ADMOB_INTERSTITIAL_ID";

	/**
	 * Uses the same prefix rules as showErrorToast. ERROR_TYPE_PREVIEW is also tracked, with the
	 * wallpaper id parsed as the event value, and that parse throws for an id that is not numeric.
	 */
	final void showPreviewError(int errorType, String customMessage) {
		if (errorType == ERROR_TYPE_PREVIEW) {
			customMessage = getString(R.string.note_no_preview_found)
					+ customMessage;
			tracker.trackEvent("PreviewError", "preview", wallpaperId,
					Integer.parseInt(wallpaperId));
		} else if (errorType == ERROR_TYPE_GENERAL) {
			customMessage = getString(R.string.note_error_occurs) + customMessage;

		} else if (errorType == ERROR_TYPE_IMAGE_SIZE_LARGE) {
			customMessage = getString(R.string.note_image_size_too_large)
					+ customMessage;

		} else if (errorType != 0) {
			customMessage = "";
		}

		Toast.makeText(this, customMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * OK goes to SetWallpaperOkListener and Cancel to OkClickListener.
	 */
	final Dialog createSetWallpaperDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.setwallpaper) + "?");
		builder.setPositiveButton(android.R.string.ok, new SetWallpaperOkListener(this));
		builder.setNegativeButton(android.R.string.cancel, new OkClickListener(this));
		return builder.create();
	}

	/**
	 * Disables the button and shows a spinner before starting the worker, whose result goes to
	 * setWallpaperHandler. The dialog opens as not cancelable, then setCancelable(true) lets Back
	 * dismiss it.
	 */
	final void setWallpaper() {
		setWallpaperButton.setEnabled(false);
		setWallpaperDialog = ProgressDialog.show(this, null,
				getString(R.string.note_setting_wallpaper), true, false);
		setWallpaperDialog.setCancelable(true);
		SetWallpaperThread wp = new SetWallpaperThread(
				PreviewActivity.this, setWallpaperHandler);
		wp.setWallpaperId(wallpaperId);
		wp.start();
	}

	/**
	 * Collects candidate download sizes, filters them through WallpaperSizes.getTargetSizes for
	 * this message and labels each one. The width is doubled, as in onCreate and createInfoDialog.
	 * The method returns null when getTargetSizes returns null.
	 */
	final Dialog createSizeDialog() {

		int width = display.getWidth() * 2;
		int height = display.getHeight();

		int[] recommendedSize = WallpaperSizes.getDefaultSize(width, height);

		List list = new ArrayList();

		// A preset is added when its preference is off or when downloadSizeLimit is below the
		// preset's width. The 1920x1200 and 1920x1080 preferences default to off and 1600x1200
		// defaults to on; the SXGA preset depends only on the limit.
		if (!preferences.getBoolean(
				"allow_download_1920_1200", false)
				|| downloadSizeLimit < WallpaperSizes.sizeWide[0]) {

			list.add(IoUtils.toIntegerList(WallpaperSizes.sizeWide));
		}
		if (!preferences.getBoolean(
				"allow_download_1920_1080", false)
				|| downloadSizeLimit < WallpaperSizes.sizeHd[0]) {

			list.add(IoUtils.toIntegerList(WallpaperSizes.sizeHd));
		}
		if (!preferences.getBoolean(
				"allow_download_1600_1200", true)
				|| downloadSizeLimit < WallpaperSizes.sizeUxga[0]) {

			list.add(IoUtils.toIntegerList(WallpaperSizes.sizeUxga));
		}

		if (downloadSizeLimit < WallpaperSizes.sizeSxga[0]) {

			list.add(IoUtils.toIntegerList(WallpaperSizes.sizeSxga));
		}

		String type = wallpaperMessage.getEntryType();
		int fileSize = wallpaperMessage.getEntryFileSize();
		int originalWidth = wallpaperMessage.getWidth();
		int originalHeight = wallpaperMessage.getHeight();
		int[] originalSize = new int[] { originalWidth, originalHeight };

		boolean hasOriginal = false;
		// With an entry type, the original size is added outright unless allow_download_original
		// is set. When it is set, the original is added only if the width (when fileSize is 0,
		// meaning unknown) or the file size in KB exceeds the tier limit.
		if (type != null) {

			if (!preferences.getBoolean(
					"allow_download_original", false)) {

				list.add(IoUtils.toIntegerList(originalSize));
				hasOriginal = true;
			} else {

				if (fileSize == 0) {

					if (originalWidth > downloadSizeLimit) {

						list.add(IoUtils.toIntegerList(originalSize));
						hasOriginal = true;
					} else if (type.equals("wide")
							&& originalWidth > downloadSizeLimit) {

						list.add(IoUtils.toIntegerList(WallpaperSizes.sizeWide));
					} else if (type.equals("hd")
							&& originalWidth > downloadSizeLimit) {

						list.add(IoUtils.toIntegerList(WallpaperSizes.sizeHd));
					}
				} else {

					if (fileSize > largeSizeLimit) {

						list.add(IoUtils.toIntegerList(originalSize));
						hasOriginal = true;
					} else if (type.equals("hd")
							&& fileSize > largeSizeLimit) {

						list.add(IoUtils.toIntegerList(WallpaperSizes.sizeHd));
					} else if (type.equals("wide")
							&& fileSize > largeSizeLimit) {

						list.add(IoUtils.toIntegerList(WallpaperSizes.sizeWide));
					}

				}
			}
		}

		List sizes = WallpaperSizes.getTargetSizes(wallpaperMessage, list);

		if (sizes != null) {
			String[] arr = new String[sizes.size()];
			int index = 0;

			for (Iterator iter = sizes.iterator(); iter.hasNext();) {
				int[] s = (int[]) iter.next();
				String label = "";
				// A size equal to the recommended size is marked best fit and gets no other label.
				if (s[0] == recommendedSize[0] && s[1] == recommendedSize[1]) {
					label = s[0] + "x" + s[1] + " (" + getText(R.string.best_fit) + ")";
				} else {
					label = WallpaperSizes.getTargetType(
							s[0], s[1]);
					String fsz = "";
					// The original size shows its file size: 2560 KB becomes 2.5MB through the
					// ###,###.# pattern, while 800 stays 800KB.
					if (s[0] == originalWidth && s[1] == originalHeight) {
						label = getText(R.string.original_size) + "";
						if (fileSize > 0) {
							if (fileSize > 1024) {
								DecimalFormat df = new DecimalFormat("###,###.#");
								fsz = df.format(fileSize / 1024.0) + "MB";
							} else {
								fsz = fileSize + "KB";
							}
						}
					} else if (label != null
							&& (label.equals("wide") || label
									.equals("hd"))) {

						if (label.equals("hd")) {
							label = "HDTV";
						}
					} else {
						label = "";
					}
					if (!label.equals("")) {
						label = s[0] + "x" + s[1] + " (" + label + ")";
					} else {
						label = s[0] + "x" + s[1];
					}
					if (!fsz.equals("")) {
						label += "\n" + fsz;
					}
				}

				arr[index++] = label;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String header = "";
			// The title starts with the original size and file size when the original is offered,
			// followed by the doubled screen size.
			if (hasOriginal) {
				header += getText(R.string.original_size) + ": "
						+ originalWidth + "x" + originalHeight;
				if (fileSize > 0) {
					if (fileSize > 1024) {
						DecimalFormat df = new DecimalFormat("###,###.#");
						header += " (" + df.format(fileSize / 1024.0) + "MB"
								+ ")";
					} else {
						header += " (" + fileSize + "KB" + ")";
					}
				}
				header += "\n";
			}
			builder.setTitle(header
					+ getText(R.string.your_device_screen) + ": " + width + "x"
					+ height);
			// SizeSelectListener gets the same label array, so a tap can be matched to its label.
			builder.setItems(arr,
					new SizeSelectListener(this, arr));

			return builder.create();
		}

		return null;
	}

	/**
	 * Returns null while no message is loaded. onCreateDialog caches the dialog, so
	 * onPrepareDialog rebuilds this text each time it is shown.
	 */
	public Dialog createInfoDialog() {
		Dialog dialog = null;

		WallpaperMessage message = wallpaperMessage;
		if (message != null) {
			// The download size shown is the default size for a screen twice as wide, not the
			// wallpaper's original size.
			int[] originalSizes = WallpaperSizes.getDefaultSize(display.getWidth() * 2, display.getHeight());
			dialog = new AlertDialog.Builder(this).setTitle(
					PageMath.formatText(message.getTitle())).setMessage(
					 PageMath.formatText(message.getDescription()) + "\n\n"
					+ "------\n" + getString(R.string.id) + ": "
					+ message.getParentId() + "\n" + getDownloadCountText(message)
					+ getString(R.string.preview_size_wallpaper) + ": "
					+ previewWidth + " x " + previewHeight + "\n"
					+ getString(R.string.download_size_wallpaper) + ": "
					+ originalSizes[0] + " x " + originalSizes[1] + "\n"
					+ getString(R.string.license) + ": "
					+ getString(R.string.license_personal_use_only)+ "\n" 
					+ "\n").setNegativeButton(
					R.string.dialog_ok, new OkClickListener(this))
					.create();
		}
		return dialog;
	}

	/**
	 * Runs only when the list and the bitmap are both present, and hands ShareThread a bitmap made
	 * by Bitmap.createBitmap from the preview.
	 */
	public void shareImage() {
		WallpaperMessage message = null;
		if (messages != null) {
			message = (WallpaperMessage) messages.get(position % pageSize);
		}
		if (message != null && previewBitmap != null) {
			Bitmap bitmap = Bitmap.createBitmap(previewBitmap);
			new ShareThread(
					this, bitmap, userId, message).start();
		}
	}

	/**
	 * Back first closes an open comment panel; only after that does it leave through
	 * returnToCaller.
	 */
	@Override
	public void onBackPressed() {
		if (commentVisible) {
			toggleComment();
		} else {
			returnToCaller();
		}
	}

	private ImageView previewImageView;
	private GestureDetector gestureDetector;
	TextView titleView;

	/**
	 * Reads the browsing state from the intent, starts loading the message list, builds the ad
	 * banner, wires every button and picks the size limits for the screen tier. Any exception in
	 * that block shows a general error and returns to the caller.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultCategory = categoryId = WpcasaApp.getInstance(this).rootCatId;
		// Below Honeycomb the support action bar is hidden. Newer versions drop the title bar
		// instead, which must happen before setContentView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().hide();
		} else {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.preview);
		
		userId = getAccountId();
		
		timeOffset = getPreferences().getLong("TimeOffset", 0);
		
		bookmarks = WallpaperDataManager.getOrCreateInstance(this, defaultCategory);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the analytics session that onDestroy stops.
		tracker.startNewSession(analyticsKey, 20, this);

		try {
			Intent intent = getIntent();
			position = intent.getIntExtra("KEY_MSG_POSITION", 0);

			thumbListDownloader = intent
					.getParcelableExtra("KEY_MSG_OBJECT");

			String rssPath = intent.getStringExtra("KEY_MSG_RSS_PATH");
			String rssPathBackup = intent.getStringExtra("KEY_MSG_RSS_PATH_BACKUP");

			(new MessageListLoaderTask(this, position, rssPath, rssPathBackup)).execute();

			// Defaults when extras are missing: page 1, sort mode 1, one total page and fit mode.
			pageCursor = intent.getIntExtra("KEY_MSG_PAGE_CURSOR", 1);
			categoryId = intent.getStringExtra("KEY_MSG_CAT_ID");
			sortByMode = intent.getIntExtra("KEY_MSG_SORT_BY_MODE", 1);
			catLocale = intent.getStringExtra("KEY_MSG_CAT_LOCALE");
			totalPages = intent.getIntExtra("KEY_MSG_TOTAL_PAGE", 1);

			searchQueries = intent.getStringExtra("KEY_MSG_SEARCH_QUERIES");
			searchMode = intent.getBooleanExtra("KEY_MSG_SEARCH_MODE", false);
			previewMode = intent.getIntExtra("KEY_MSG_PREVIEW_MODE",
					PREVIEW_MODE_FITSIZE);
			sortDate = intent.getStringExtra("KEY_MSG_SORT_DATE");
			colorId = intent.getStringExtra("KEY_MSG_BY_COLOR_ID");
			// Sort mode 5 uses pages of 40 items, which changes every position % pageSize slot
			// calculation.
			if (sortByMode == 5) {
				pageSize = 40;
			}
			LinearLayout l = (LinearLayout) findViewById(R.id.savedpreview_adView);

			AdView adView = new AdView(PreviewActivity.this,
					AdSize.BANNER, adBannerId);

			l.addView(adView);
			AdRequest r = new AdRequest();
			adView.loadAd(r);

			zoomButton = (ImageButton) findViewById(R.id.previewModeButton);
			titleView = (TextView) findViewById(R.id.previewTitleText);
			progressBar = (ProgressBar) findViewById(R.id.previewProgressBar);

			// In landscape the mode becomes 3 and the zoom button is hidden with GONE, so
			// showButtons leaves it hidden.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.previewMode = 3;
				zoomButton.setVisibility(View.GONE);
			}

			// Only the view for the starting mode is looked up here; initPreviewView finds the
			// other one when it is first needed.
			if (previewMode == PREVIEW_MODE_FULLSIZE) {
				fullsizePreviewView = (FullsizePreviewView) findViewById(android.R.attr.label);
			} else {
				previewImageView = (ImageView) findViewById(R.id.savedpreview_simpleView);
			}
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			display = manager.getDefaultDisplay();

			gestureDetector = new GestureDetector(this);

			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			activeDownloads = new HashMap();
			downloadFileNames = new HashMap();

			setWallpaperButton = (ImageButton) findViewById(R.id.savedpreviewsetwallpaperbutton);
			setWallpaperButton.setOnClickListener(new SetWallpaperClickListener(
					this));

			downloadButton = (ImageButton) findViewById(R.id.savedpreviewdownloadbutton);
			downloadButton.setOnClickListener(new DownloadClickListener(this));

			shareButton = (ImageButton) findViewById(R.id.savedpreviewsharebutton);
			shareButton.setOnClickListener(new ShareClickListener(this));

			updateZoomIcon();
			zoomButton.setOnClickListener(new PreviewModeClickListener(this));

			backButton = (ImageButton) findViewById(R.id.backbutton2);
			backButton.setOnClickListener(new BackClickListener(this));

			// Both back views get a listener, but the field keeps the second, so showButtons
			// changes only that one.
			backButton = (ImageButton) findViewById(R.id.backButton);
			backButton.setOnClickListener(new BackClickListener(this));

			nextButton = (ImageButton) findViewById(R.id.nextButton);
			nextButton.setOnClickListener(new NextClickListener(this));

			prevButton = (ImageButton) findViewById(R.id.prevButton);
			prevButton.setOnClickListener(new PrevClickListener(this));

			flagButton = (ImageButton) findViewById(R.id.savedpreviewflagbutton);
			flagButton.setOnClickListener(new BookmarkClickListener(this));
			flagButton.setEnabled(false);
			
			commentButton = (ImageButton) findViewById(R.id.previewcommentbutton);
			commentButton
					.setOnClickListener(new CommentClickListener(this));

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Tiers use twice the display width. A 600-pixel display gives 1200 and the large
			// limits; a 480-pixel display gives 960 and the medium limits; anything below 960 gets
			// the small limits.
			int deviceWidth = display.getWidth() * 2;
			int deviceHeight = display.getHeight();

			// pick the size limits by screen width tier
			if (deviceWidth >= 1200) {

				largeSizeLimit = AppSettings.largeFileSizeLimit;
				downloadSizeLimit = AppSettings.largeWidthLimit;

			} else if (deviceWidth >= 960) {

				largeSizeLimit = AppSettings.mediumFileSizeLimit;
				downloadSizeLimit = AppSettings.mediumWidthLimit;

			} else if (deviceWidth > 640) {

				largeSizeLimit = AppSettings.smallFileSizeLimit;
				downloadSizeLimit = AppSettings.smallWidthLimit;

			} else {

				largeSizeLimit = AppSettings.smallFileSizeLimit;
				downloadSizeLimit = AppSettings.smallWidthLimit;

			}

		} catch (Exception ex) {
			// Any failure during setup shows the general error with the exception message and
			// returns to the caller with the current state.
			Log.i("PreviewActivity", ex.getMessage());
			showErrorToast(ERROR_TYPE_GENERAL, ex.getMessage());
			ex.printStackTrace();
			hideProgress(2);
			returnToCaller();
		}

	}

	/**
	 * Id 4 is the info dialog shown on long press.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 4:
			dialog = createInfoDialog();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Stops the analytics session and recycles the preview bitmap so its pixel memory is freed
	 * before the activity goes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stopSession();

		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}

		System.gc();
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A leftward fling (negative x velocity) goes forward and a rightward fling goes back. A
	 * velocity of exactly zero is not consumed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (velocityX < 0) {
			goNext();
			return true;
		} else if (velocityX > 0) {
			goPrevious();
			return true;
		}

		return false;
	}

	/**
	 * The menu key is consumed here, which matches having no options menu.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A long press opens the info dialog, id 4.
	 */
	public void onLongPress(MotionEvent e) {
		showDialog(4);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.wallpaperId != null) {
			item.getItemId();
		}
		return false;
	}

	/**
	 * Unregisters both receivers registered in onResume. If the first call throws
	 * IllegalArgumentException, the second is skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		try {
			unregisterReceiver(downloadCompleteReceiver);
			unregisterReceiver(notificationClickReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the cached info dialog with the current message and sizes each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case 4:
			AlertDialog alertDialog = (AlertDialog) dialog;
			WallpaperMessage message = wallpaperMessage;
			alertDialog.setTitle(PageMath.formatText(message.getTitle()));

			int[] originalSizes = WallpaperSizes.getDefaultSize(display.getWidth() * 2, display.getHeight());

			alertDialog.setMessage(PageMath.formatText(message.getDescription()) + "\n\n"
					+ "------\n" + getString(R.string.id) + ": "
					+ message.getParentId() + "\n" + getDownloadCountText(message)
					+ getString(R.string.preview_size_wallpaper) + ": "
					+ previewWidth + " x " + previewHeight + "\n"
					+ getString(R.string.download_size_wallpaper) + ": "
					+ originalSizes[0] + " x " + originalSizes[1] + "\n"
					+ getString(R.string.license) + ": "
					+ getString(R.string.license_personal_use_only) + "\n" 
					+ "\n");
			break;
		}
	}

	/**
	 * A count of 0 or less gives an empty string, so the line is left out of the info text.
	 */
	private String getDownloadCountText(WallpaperMessage message) {
		String results = "";
		int downloadCount = message.getCount();
		if (downloadCount > 0) {
			results = getString(R.string.downloads) + ": "
			+ downloadCount + "\n\n";
		}
				
		return results;
	}

	/**
	 * Registers both download receivers. They stay active only between onResume and onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(notificationClickReceiver, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Touches reach the gesture detector only while canSwipe is set.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (canSwipe) {
			return gestureDetector.onTouchEvent(event);
		} else {
			return false;
		}
	}

	/**
	 * Receivers for download completion and notification clicks, registered in onResume.
	 */
	BroadcastReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(this);

	BroadcastReceiver notificationClickReceiver = new NotificationClickReceiver(this);

	/**
	 * Opens the system downloads list. Its View parameter fits the signature Android requires for
	 * an android:onClick handler.
	 */
	public void viewLog(View view) {
		startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
	}
}
