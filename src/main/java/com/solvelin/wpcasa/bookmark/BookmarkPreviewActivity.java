/*
 * Shows a swipeable full-screen pager over a list of wallpaper items and offers bookmark, share,
 * download, set-as-wallpaper, comment, report and info actions from the options menu. The list
 * comes from the launching intent or from saved instance state. Item details come from a shared
 * WallpaperDataManager cache keyed by item id: onPageSelected fetches missing details, and
 * onPrepareOptionsMenu enables actions only once they are cached. Dialog choices return through
 * onItemChosen, onResult, onPositiveClick and onNegativeClick, keyed by fragment tag, and start
 * download, crop, wallpaper-set or report tasks. loadedPages, pageHistory and currentLoadedPage
 * record which 50-item server pages are in the list, and loadNextPage queues a fetch whose result
 * onListResult merges in.
 */
package com.solvelin.wpcasa.bookmark;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoadListener;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.login.AlertDialogFragment;
import com.solvelin.lib.login.AuthListener;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.lib.util.DateUtils;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.MessageLoadTask;
import com.solvelin.wpcasa.bookmarkutils.RefreshListener;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.exception.PreviewDecodeException;
import com.solvelin.wpcasa.exception.PreviewDownloadException;
import com.solvelin.wpcasa.exception.PreviewException;
import com.solvelin.wpcasa.lib.IoUtils;
import com.solvelin.wpcasa.lib.WallpaperMessage;
import com.solvelin.wpcasa.util.InstallerUtils;
import com.solvelin.wpcasa.util.WallpaperSizes;
import com.solvelin.wpcasa.util.WallpaperUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The activity implements many listener interfaces so that dialogs, the pager, the image loader,
 * login, crop, download and list tasks all call back into this one instance. Most tasks and
 * receivers are created with `this` and call its package-visible or public methods.
 */
public class BookmarkPreviewActivity extends LoginActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, ImageLoadListener, AuthListener, CropResultListener,
        DownloadResultListener, ListResultListener, RefreshListener, DownloadNotifier {
    public static final String TAG = BookmarkPreviewActivity.class
            .getSimpleName();

    /**
     * Difference in milliseconds between the local and the server clock. It is read from the
     * "TimeOffset" preference, which onLoginSuccess writes, and is passed to
     * DateUtils.formatTimeAgo when a bookmark is saved.
     */
    private long timeOffset;
    /**
     * Whether the current item is saved for accountId. It is refreshed on page change and after
     * login, set directly by updateBookmark, and picks the bookmark icon in onPrepareOptionsMenu.
     */
    private boolean bookmarked;
    /**
     * Shared store that holds cached item details, bookmark state and fetch calls. It is obtained
     * in onCreate and obtained again in onResume or onPrepareOptionsMenu if it is null.
     */
    private WallpaperDataManager bookmarkStore;
    /**
     * True while the comment fragment is attached. Back and home then close the comment view
     * instead of finishing, and onPrepareOptionsMenu disables the item actions.
     */
    private boolean showComment;
    private String accountId;
    /**
     * Index into wallpapers of the page on screen. Nearly every action reads the current item
     * through it, so it must stay within the list bounds.
     */
    private int currentPosition;
    /**
     * Items shown by the pager. A non-saved list whose length is a multiple of 50 ends with an
     * extra ThumbItem with id "-1", and onListResult inserts new pages before that last element.
     */
    ArrayList<ThumbItem> wallpapers;

    private DownloadManager downloadManager = null;
    /**
     * Set to true whenever the bookmark is toggled from the menu, and returned to the caller as
     * the "do_unbookmark" extra by finishWithResult.
     */
    private boolean doUnbookmark;
    /**
     * Enables the download menu item. handleDownloadMessage sets it back to true when a download
     * finishes or the file already exists.
     */
    boolean downloadEnabled = true;
    private ImageLoader imageLoader;

    /**
     * Static, so its value is shared by every instance of this activity. startDownload compares it
     * against the per-user limit of 2 or 5.
     */
    static int activeDownloads;
    /**
     * Keys are long ids. Its size is compared against AppSettings.maxDownloadTasks before a new
     * download may start.
     */
    HashMap<Long, String> downloadTasks;
    /**
     * Maps a long id to a file name relative to downloadDir. When a status query finds that
     * download failed, the file is deleted and the entry is removed.
     */
    HashMap<Long, String> corruptDownloads;

    /**
     * Registered in onResume for DownloadManager.ACTION_DOWNLOAD_COMPLETE and unregistered in
     * onPause, so it receives completions only while the activity is in the foreground.
     */
    BroadcastReceiver downloadCompleteReceiver = new DownloadCompleteReceiver(
            this);
    /**
     * Registered with the local broadcast manager in onCreate for the action that
     * broadcastWaitDialogToggle sends, and unregistered in onDestroy.
     */
    private ToggleWaitReceiver toggleWaitReceiver = new ToggleWaitReceiver(this);
    private PreviewHandler downloadMessageHandler = new PreviewHandler(this);

    private TextView titleView;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton backButton;
    /**
     * Besides toggling zoom, this button is the view on which updatePreviewRunnable is posted and
     * from which it is removed.
     */
    ImageButton zoomModeButton;

    /**
     * Pager that exposes the current ZoomImageView through getCurrentZoomImage, which may return
     * null before a page is ready.
     */
    ImageViewPager imagePager;
    private PreviewPagerAdapter pagerAdapter;

    private NotificationManager notificationManager;
    private LinearLayout adContainer;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * Keeps the banner from loading more than once per activity. updateAdVisibility calls loadAd
     * only while it is 0.
     */
    private int adLoadCount;
    /**
     * Reset to 0 in setZoomMode and onPageSelected, each time just before updatePreviewRunnable is
     * posted.
     */
    int scrollRetryCount;
    /**
     * Taken from the intent, with 1 as the default. The value 1 selects the "save" image cache
     * suffix, keeps the page history at "1" and skips fetchUserItems when bookmarking. Other
     * values read the page history from preferences and may append the "-1" item.
     */
    private int gridCategory;
    /**
     * Colon-separated page numbers that are already in the list, such as "1:2:4". loadPageHistory
     * parses it, and onSaveInstanceState rebuilds it from loadedPages.
     */
    private String pageHistory;
    /**
     * URL template in which loadNextPage replaces "%1s" with the page number to fetch.
     */
    private String apiUrl;
    /**
     * When true, loadNextPage picks unloaded pages at random instead of in order.
     */
    private boolean randomMode;
    /**
     * Page count derived from the "_total_page" preference divided by 50. In random mode it is the
     * upper bound for page picks.
     */
    private int totalPage;
    /**
     * Keys are page numbers and a true value means that page's items are in wallpapers. The index
     * lookup in onPageSelected relies on the keys being in ascending order, one per 50-item block.
     */
    private SparseBooleanArray loadedPages;
    private boolean zoomed;
    /**
     * Page cursor that loadNextPage advances. loadPageHistory sets it to the last page in the
     * history.
     */
    private int currentLoadedPage;
    /**
     * Zoom button state as updateZoomButton reads it: 1 disabled, 2 preview, 3 zoomed. It is saved
     * across recreation.
     */
    private int previewButtonState;
    /**
     * Set in onCreate from the screen-width tier. downloadWallpaper compares it with the item's
     * file size, in the same units that are shown as KB.
     */
    private int maxDimensionSmall;
    /**
     * Set in onCreate from the screen-width tier. downloadWallpaper compares it with pixel widths
     * to drop sizes that are too large.
     */
    private int maxDimensionLarge;
    /**
     * Report type sent by onResult. onItemChosen sets it for the "report_dlg" choice, and it is
     * saved across recreation so the text dialog's result still uses it.
     */
    private int reportIndex = 0;
    /**
     * URLs whose image decode failed once. A second failure for the same URL removes it again;
     * clearCachedFile acts only on URLs listed here.
     */
    ArrayList<String> retryRecord;
    /**
     * Absolute path under external storage that ends in "/download/". Downloads, crops and
     * corrupt-file deletes use it.
     */
    protected String downloadDir;
    /**
     * The same folder as downloadDir, relative to the storage root, without the external storage
     * prefix.
     */
    protected String downloadPath;
    WpcasaApp app;
    private SharedPreferences prefs4;
    /**
     * Static inbox styles shared by all instances. onDestroy sets sharedInboxStyle to null.
     */
    static NotificationCompat.InboxStyle sharedInboxStyle = new NotificationCompat.InboxStyle();
    static NotificationCompat.InboxStyle inboxStyleTemplate = new NotificationCompat.InboxStyle();
    /**
     * Downloads since the last interstitial or rating prompt reset. It is saved across recreation
     * and compared with interstitialDownloadInterval.
     */
    private int downloadCount;
    /**
     * Downloads between interstitial chances, from the "show_interstitial_download_count"
     * preference, 10 by default.
     */
    private int interstitialDownloadInterval;
    protected AdRequest interstitialRequest;
    /**
     * Whether the rating prompt may still appear. It is cleared, along with its preference, after
     * the second prompt.
     */
    private boolean reviewEnabled;
    /**
     * Downloads needed before the rating prompt, from a preference, 12 by default.
     */
    private int reviewDownloadInterval;
    /**
     * Time in milliseconds when the rating prompt first appeared, or 0 if it has not appeared yet.
     */
    private long reviewTime;
    /**
     * Downloads counted toward reviewDownloadInterval. It is reset together with downloadCount.
     */
    private int reviewDownloadCount;
    protected InterstitialAd interstitialAd;

    /**
     * Asks the store whether the current item is saved for accountId. An out-of-range
     * currentPosition makes the list access throw.
     */
    private boolean isBookmarked() {
        return bookmarkStore.isSaved(accountId,
                wallpapers.get(currentPosition).getId());
    }

    /**
     * Builds the list of downloadable sizes for the current item and shows it in the
     * "download_wallpaper" dialog, whose choice onItemChosen parses. It expects the item's details
     * to be cached; onPrepareOptionsMenu enables the download item only in that case.
     */
    private void downloadWallpaper() {
        WallpaperMessage cache = bookmarkStore.getCached(wallpapers
                .get(currentPosition).getId());
        String fullPath = wallpapers.get(currentPosition).getFullPath();
        // The width used here is twice the display width, and it is both the input to the default
        // size and the figure shown in the dialog. A 720px-wide screen gives 1440.
        int screenWidth = getResources().getDisplayMetrics().widthPixels * 2;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int[] defaultSize = WallpaperSizes.getDefaultSize(screenWidth,
                screenHeight);
        // Each excluded entry is a width and height pair converted to a list; getTargetSizes drops
        // matching sizes from the item's available sizes.
        List<ArrayList<Integer>> excludedIds = new ArrayList<ArrayList<Integer>>();
        // The wide size is dropped when the user preference disallows it or when maxDimensionLarge
        // is below its width; the UXGA check below works the same way.
        if (!prefs4.getBoolean("allow_download_1920_1200", true)
                || maxDimensionLarge < WallpaperSizes.sizeWide[0]) {
            excludedIds.add(IoUtils.toIntegerList(WallpaperSizes.sizeWide));
        }
        if (!prefs4.getBoolean("allow_download_1600_1200", true)
                || maxDimensionLarge < WallpaperSizes.sizeUxga[0]) {
            excludedIds.add(IoUtils.toIntegerList(WallpaperSizes.sizeUxga));
        }
        // SXGA has no user preference and is dropped only by the width limit.
        if (maxDimensionLarge < WallpaperSizes.sizeSxga[0]) {
            excludedIds.add(IoUtils.toIntegerList(WallpaperSizes.sizeSxga));
        }
        int[] originalSize;
        boolean containOriginal = false;
        // The entry type, file size and original dimensions all come from the cached item. The
        // original pair is reused below to label the original entry and to build the message.
        String mediaId = cache.getEntryType();
        int mediaSize = cache.getEntryFileSize();
        int originalWidth = cache.getWidth();
        int originalHeight = cache.getHeight();
        originalSize = new int[] { originalWidth, originalHeight };
        // The original size is excluded only when the item has an entry type. containOriginal records
        // that exclusion so the dialog message can still show the original's dimensions and size.
        if (mediaId != null) {
            if (!prefs4.getBoolean("allow_download_original", true)) {
                excludedIds.add(IoUtils.toIntegerList(originalSize));
                containOriginal = true;
            } else {
                // A file size of 0 makes the choice depend on width against maxDimensionLarge. A
                // nonzero file size is compared with maxDimensionSmall instead, and further down it is
                // shown as a file size in KB.
                if (mediaSize == 0) {
                    if (originalWidth > maxDimensionLarge) {
                        excludedIds.add(IoUtils.toIntegerList(originalSize));
                        containOriginal = true;
                    } else {
                        // In this branch originalWidth is already <= maxDimensionLarge, so this
                        // condition can never be true; the same holds for the mediaSize checks in
                        // the else branch below.
                        if (mediaId.equals("wide")
                                && originalWidth > maxDimensionLarge) {
                            excludedIds.add(IoUtils
                                    .toIntegerList(WallpaperSizes.sizeWide));
                        } else if (mediaId.equals("hd")
                                && originalWidth > maxDimensionLarge) {
                            excludedIds.add(IoUtils
                                    .toIntegerList(WallpaperSizes.sizeHd));
                        }
                    }
                } else {
                    if (mediaSize > maxDimensionSmall) {
                        excludedIds.add(IoUtils.toIntegerList(originalSize));
                        containOriginal = true;
                    } else {
                        if (mediaId.equals("hd")
                                && mediaSize > maxDimensionSmall) {
                            excludedIds.add(IoUtils
                                    .toIntegerList(WallpaperSizes.sizeHd));
                        } else if (mediaId.equals("wide")
                                && mediaSize > maxDimensionSmall) {
                            excludedIds.add(IoUtils
                                    .toIntegerList(WallpaperSizes.sizeWide));
                        }
                    }
                }
            }
        }
        // May return null, in which case no dialog is shown.
        List<int[]> targetSizes = WallpaperSizes.getTargetSizes(cache,
                excludedIds);
        if (targetSizes != null) {
            // One label per target size, filled in the same order as targetSizes.
            String[] sizeSet = new String[targetSizes.size()];
            int count = 0;
            for (int[] targetSize : targetSizes) {
                // The entry equal to the device's default size is labeled best fit and gets no
                // file-size line.
                if (targetSize[0] == defaultSize[0]
                        && targetSize[1] == defaultSize[1]) {
                    sizeSet[count] = targetSize[0] + "x" + targetSize[1]
                            + " (" + this.getText(R.string.best_fit) + ")";
                } else {
                    String fileSize = "";
                    // Entries that match the original dimensions are labeled as original size.
                    // Other types keep a label only for "wide", or for "hd", which is shown as
                    // "HDTV"; everything else gets no label.
                    String category = WallpaperSizes.getTargetType(
                            targetSize[0], targetSize[1]);
                    if (targetSize[0] == originalWidth
                            && targetSize[1] == originalHeight) {
                        category = ""
                                + getText(R.string.original_size);
                        // The file size is read as kilobytes. For example, 2560 shows as "2.5MB" and 800
                        // shows as "800KB".
                        if (mediaSize > 0) {
                            if (mediaSize > 1024) {
                                DecimalFormat fileSizeFormat = new DecimalFormat(
                                        "###,###.#");
                                double fileSizeF = mediaSize / 1024.0;
                                fileSize = fileSizeFormat.format(fileSizeF);
                                fileSize = fileSize + "MB";
                            } else {
                                fileSize = mediaSize + "KB";
                            }
                        }
                    } else if (category == null
                            || (!category.equals("wide") && !category
                            .equals("hd"))) {
                        category = "";
                    } else if (category.equals("hd")) {
                        category = "HDTV";
                    }
                    // An empty label gives a bare "WxH". Otherwise the label follows in
                    // parentheses, such as "1920x1080 (HDTV)".
                    if (!category.equals("")) {
                        sizeSet[count] = targetSize[0] + "x" + targetSize[1]
                                + " (" + category + ")";
                    } else {
                        sizeSet[count] = targetSize[0] + "x" + targetSize[1];
                    }
                    // The file size goes on a second line, such as "2560x1600 (original)\n2.5MB".
                    // onItemChosen cuts at "(" to recover the height.
                    if (!fileSize.equals("")) {
                        sizeSet[count] += "\n" + fileSize;
                    }
                }
                count++;
            }

            // get more sizes when config
            String source = cache.getEntryBigThumbs();
            // The labels are copied into a list so that big-thumb entries can be inserted at the
            // front and the original entry removed.
            ArrayList<String> dlgNotices = new ArrayList<String>();
            for (int i = 0; i < sizeSet.length; i++) {
                dlgNotices.add(sizeSet[i]);
            }
            // The big thumbs field is a comma list. "2" adds a 1280-wide standard size at the top of
            // the list; "3" adds a 1920-wide big size. Each height keeps the original's aspect
            // ratio: a 1000x1500 original with "2" gives 1280x1920.
            if (!TextUtils.isEmpty(source)) {
                final String STANDARD_SIZE = "1280";
                final String BIG_SIZE = "1920";
                String[] sources = source.split(",");
                for (int i = 0; i < sources.length; i++) {
                    if (sources[i].equals("2")) {
                        float aspectRatio = (float) originalHeight / (float) originalWidth;
                        int standardHeight = (int) (Integer.valueOf(STANDARD_SIZE) * aspectRatio);
                        // A portrait original with big thumbs "2" and "3" both replace the
                        // "original size" entry. Only the first list entry containing the
                        // localized label is removed.
                        if (originalWidth < originalHeight) {
                            String originalNotice = getString(R.string.original_size);
                            for (int j = 0; j < dlgNotices.size(); j++) {
                                String item = dlgNotices.get(j);
                                if (item.contains(originalNotice)) {
                                    dlgNotices.remove(j);
                                    break;
                                }
                            }
                        }
                        // Insertion is at index 0, so with big thumbs "2,3" the big entry ends up
                        // above the standard one.
                        dlgNotices.add(0, STANDARD_SIZE + "x" + standardHeight + " ("
                                + getString(R.string.text_standard_size) + ")");
                    } else if (sources[i].equals("3")) {
                        // Unlike "2", the big size always removes the original entry, whatever the
                        // orientation.
                        String originalNotice = getString(R.string.original_size);
                        for (int j = 0; j < dlgNotices.size(); j++) {
                            String item = dlgNotices.get(j);
                            if (item.contains(originalNotice)) {
                                dlgNotices.remove(j);
                                break;
                            }
                        }
                        float aspectRatio = (float) originalHeight / (float) originalWidth;
                        int bigHeight = (int) (Integer.valueOf(BIG_SIZE) * aspectRatio);
                        dlgNotices.add(0, BIG_SIZE + "x" + bigHeight + " ("
                                + getString(R.string.text_big_size) + ")");
                    }
                }
            }

            // The dialog takes an array, so the edited list is copied back into one.
            String[] notices_ = new String[dlgNotices.size()];
            for (int i = 0; i < dlgNotices.size(); i++) {
                notices_[i] = dlgNotices.get(i);
            }

            // The original's dimensions and size are shown only when the original was excluded
            // from the list; the device line always follows.
            String message = "";
            if (containOriginal) {
                message = getText(R.string.original_size) + ": "
                        + originalWidth + "x" + originalHeight;
                if (mediaSize > 0) {
                    if (mediaSize > 1024) {
                        DecimalFormat mediaSizeFormat = new DecimalFormat(
                                "###,###.#");
                        double mediaFloat = mediaSize / 1024.0;
                        String finalSize = mediaSizeFormat.format(mediaFloat);
                        finalSize = finalSize + "MB";
                        message += " (" + finalSize + ")";
                    } else {
                        message += " (" + mediaSize + "KB" + ")";
                    }
                }
                message = message + "\n";
            }
            message = message
                    + getText(R.string.your_device_screen) + ": "
                    + screenWidth + "x" + screenHeight;
            // The chosen label text returns to onItemChosen with the tag "download_wallpaper".
            AlertDialogFragment dialog = AlertDialogFragment
                    .newListInstance("download_wallpaper", message,
                            notices_, true);
            dialog.show(getSupportFragmentManager(), "download_wallpaper");
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus the keyboard is left alone.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Sets the current image as wallpaper. If the displayed drawable is narrower than the screen
     * size computed for the item, a thumb at that size is downloaded first. For example, an 800px
     * drawable against a 1440px target starts WallpaperDownloadTask, while a 1600px drawable goes
     * straight to WallpaperSetTask. Without cached details or a drawable, it returns without doing
     * anything.
     */
    private void applyCurrentImage() {
        WallpaperMessage cache = this.bookmarkStore.getCached(wallpapers
                .get(currentPosition).getId());
        ZoomImageView imageView = imagePager.getCurrentZoomImage();
        if (imageView != null) {
            Drawable currentDrawable = imageView.getDrawable();
            if (cache == null || currentDrawable == null) {
                return;
            }
            if (currentDrawable != null) {
                int[] screenSize = WallpaperSizes.getScreenSize(getResources()
                        .getDisplayMetrics(), cache);
                if (currentDrawable.getIntrinsicWidth() < screenSize[0]) {
                    String whenNeedOriginalPath = WallpaperSizes
                            .buildThumbImageUrl(cache, screenSize[0],
                                    screenSize[1], -1);
                    WallpaperDownloadTask task = new WallpaperDownloadTask(this);
                    task.execute(whenNeedOriginalPath);
                } else {
                    WallpaperSetTask wallpaperTask = new WallpaperSetTask(this);
                    wallpaperTask.execute(currentDrawable);
                }
            }
        }
    }

    /**
     * Adds the "Waiting" dialog only if none is attached. commitAllowingStateLoss lets this run
     * after state is saved, and onWallpaperSetResult dismisses the dialog by the same tag.
     */
    final void showSettingWallpaperDialog() {
        AlertDialogFragment dialog = (AlertDialogFragment) this
                .getSupportFragmentManager().findFragmentByTag("Waiting");
        if (dialog == null) {
            String message = this.getString(R.string.note_setting_wallpaper);
            dialog = AlertDialogFragment.newMessageInstance("Waiting", message,
                    false);
            FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();
            ft.add(dialog, "Waiting");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Chooses which set-wallpaper option dialog to show. A missing cache entry counts as file size
     * 0 for the size checks.
     */
    private void showSetWallpaperDialog() {
        int serverSide;
        WallpaperMessage cache = bookmarkStore.getCached(wallpapers
                .get(currentPosition).getId());
        if (cache != null) {
            serverSide = cache.getEntryFileSize();
        } else {
            serverSide = 0;
        }
        boolean useCrop = prefs4.getBoolean("enable_crop", true);
        String fullPath = wallpapers.get(currentPosition).getFullPath();

        // Portrait images offer only the single option. Landscape thumbnails with big thumbs "3" need
        // crop turned on. Other thumbnails are allowed when crop is off or the file size is within
        // largeFileSizeLimit. Full images offer two options on screens 1080px wide or more and
        // three below that. In every other case nothing is shown.
        if (cache.getHeight() > cache.getWidth()) {
            // Type 1 lists only the original-download option, which onItemChosen handles under
            // "setwallpaper_one_option".
            this.showSetWallpaperOptions(1);
        } else {
            // Any full path containing "thumb_" means the pager shows a thumbnail rather than the
            // full file.
            if (fullPath.matches(".*thumb_.*")) {
                if (cache.getEntryBigThumbs().contains("3")) {
                    if (useCrop) {
                        this.showSetWallpaperOptions(2);
                    }
                } else {
                    if (!useCrop || serverSide <= AppSettings.largeFileSizeLimit) {
                        // Before Honeycomb the option list is skipped and the original download
                        // starts directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            this.showOriginalDownloadDialog();
                        } else {
                            this.showSetWallpaperOptions(2);
                        }
                    }
                }
            } else {
                // The options offered depend on the real display width, not the doubled width used
                // for downloads.
                int width = getResources().getDisplayMetrics().widthPixels;
                if (width >= 1080) {
                    if (serverSide <= AppSettings.largeFileSizeLimit) {
                        this.showSetWallpaperOptions(2);
                    }
                } else {
                    if (serverSide <= AppSettings.largeFileSizeLimit) {
                        this.showSetWallpaperOptions(3);
                    }
                }
            }
        }
    }

    /**
     * Runs only when "purchased_app" is stored and false. The ad and its request are created once
     * and reused, and each call starts a fresh load.
     */
    private void loadInterstitialAd() {
        if (prefs4.contains("purchased_app") && !prefs4.getBoolean("purchased_app", true)) {
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(app.interstitialAdUnitId);
            }
            if (interstitialRequest == null) {
                interstitialRequest = new AdRequest.Builder()
                        .build();
            }
            interstitialAd.loadAd(interstitialRequest);
        }
    }

    /**
     * Promotes state 1 to 2 once the current image is initialized and can zoom in. State 3 is
     * kept. With no current image the state goes back to 1, and the result is always applied to
     * the button.
     */
    final void updatePreviewButtonState() {
        ZoomImageView imageView = imagePager.getCurrentZoomImage();
        if (imageView != null) {
            if (imageView.getInitialized() && imageView.canZoomIn()) {
                if (previewButtonState == 1) {
                    previewButtonState = 2;
                }
            }
        } else {
            previewButtonState = 1;
        }
        updateZoomButton(previewButtonState);
    }

    /**
     * Splits pageHistory on colons, so "1:3" gives ["1", "3"]. loadPageHistory parses each part as
     * an int.
     */
    private String[] getPageKeys() {
        return pageHistory.split(":");
    }

    /**
     * Reuses an attached "report_dlg" fragment if there is one; the choice returns to onItemChosen
     * under that tag.
     */
    private void showReportDialog() {
        AlertDialogFragment dialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("report_dlg");
        if (dialog == null) {
            dialog = AlertDialogFragment.newListInstance("report_dlg", getString(R.string.text_action_report),
                    getResources().getStringArray(R.array.report_opt), true);
        }
        dialog.show(getSupportFragmentManager(), "report_dlg");
    }

    /**
     * Shows the info dialog for the current item only if none is attached, so repeated taps do not
     * stack dialogs.
     */
    private void showWallpaperInfo() {
        String selectedWallpaperId = wallpapers.get(currentPosition).getId();
        if (getSupportFragmentManager().findFragmentByTag("wallpaper_info") == null) {
            InfoDialogFragment dialog = InfoDialogFragment.newInstance(selectedWallpaperId);
            dialog.show(getSupportFragmentManager(), "wallpaper_info");
        }
    }

    /**
     * Turns the status row under the cursor into a toast message. The cursor must already be moved
     * to the row. Failed downloads also delete any partial file recorded in corruptDownloads.
     */
    private String getDownloadStatusText(Cursor cursor, long downloadId) {
        String statusText = "";
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title != null) {
                    // The storage folder name is removed from the title so that only the file part
                    // appears in the message.
                    title = title.replace(app.storageFolderName, "");
                }
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // The text starts with the raw reason code, such as "#<code> ERROR_FILE_ERROR". A
                // code with no matching case leaves only "#<code> ".
                String reasonText = "#" + reason + " ";
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reasonText += "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reasonText += "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reasonText += "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reasonText += "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reasonText += "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reasonText += "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reasonText += "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reasonText += "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reasonText += "ERROR_UNKNOWN";
                        break;
                }
                statusText = getString(R.string.note_wallpaper_downloaded_failed) + title + "\n" + reasonText + "\n"
                        + getString(R.string.note_wallpaper_downloaded_check_my_download);
                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // The recorded name is relative to downloadDir. The map entry is removed whether
                // or not a file existed.
                String file = corruptDownloads.get(downloadId);
                if (file != null) {
                    File corruptedFile = new File(downloadDir + file);
                    Log.i(TAG, "download corrupt file: " + corruptedFile.getAbsolutePath());
                    if (corruptedFile.exists()) {
                        Log.d(TAG, "Delete download corrupt file: " + corruptedFile.getAbsolutePath());
                        corruptedFile.delete();
                    }
                }
                corruptDownloads.remove(downloadId);
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = getString(R.string.note_wallpaper_download_in_progress);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // title was declared in the failed case; switch cases share one scope in Java, so
                // it is reused here with a fresh value.
                title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (title != null) {
                    title = title.replace(app.storageFolderName, "");
                }
                statusText = getString(R.string.note_wallpaper_downloaded_success) + title;
                // Before Honeycomb MR1 the downloaded file is handed to MediaScanListener so the
                // gallery picks it up.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    File localFile;
                    try {
                        // The local URI is a file URI. A malformed one is only logged, and no scan
                        // happens.
                        localFile = new File(new URI(localUri.toString()));
                        String path = localFile.getAbsolutePath();
                        new MediaScanListener(this, this, path, mimeType,
                                title.replace(" - ", ""), true);
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            default:
                statusText = "Download is nowhere in sight";
                break;
        }
        return statusText;
    }

    /**
     * Picks the largest file that can be downloaded for cropping or for the original. Landscape
     * uses thumb_big_3, portrait uses thumb_big_2, and either falls back to the hash-named file
     * when the file size is below largeFileSizeLimit. Returns null when neither applies, and callers
     * then do nothing.
     */
    private String getThumbnailFileName(WallpaperMessage cache) {
        String result = null;
        // Square images count as landscape here and look for big thumb "3".
        if (cache.getWidth() >= cache.getHeight()) {
            if (cache.getEntryBigThumbs().contains("3")) {
                result = cache.getEntryPath() + "thumb_big_" + "3" + ".jpg";
            } else if (cache.getEntryFileSize() < AppSettings.largeFileSizeLimit) {
                result = cache.getEntryPath() + cache.getEntryHash() + ".jpg";
            }
        } else {
            if (cache.getEntryBigThumbs().contains("2")) {
                result = cache.getEntryPath() + "thumb_big_" + "2" + ".jpg";
            } else if (cache.getEntryFileSize() < AppSettings.largeFileSizeLimit) {
                result = cache.getEntryPath() + cache.getEntryHash() + ".jpg";
            }
        }
        return result;
    }

    /**
     * Nothing changes when "purchased_app" has never been stored. A purchased app hides the
     * banner; otherwise the first call loads the banner and each call shows it.
     */
    private void updateAdVisibility(SharedPreferences prefs) {
        if (prefs.contains("purchased_app")) {
            if (prefs.getBoolean("purchased_app", true)) {
                if (adContainer != null && adView != null) {
                    adView.setVisibility(View.GONE);
                }
            } else {
                if (adContainer != null && adView != null) {
                    if (adLoadCount == 0) {
                        ++adLoadCount;
                        adView.loadAd(adRequest);
                    }
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reacts to download task messages by what code. Codes 2 and 3 re-enable the download item and
     * refresh the menu. Code 5 only shows a toast, and other codes are ignored.
     */
    void handleDownloadMessage(Message msg) {
        String title = msg.getData().getString("title");
        String filename = msg.getData().getString("filepath");
        switch (msg.what) {
            case 2: // downloaded
                Toast.makeText(this, getString(R.string.note_wallpaper_downloaded_success) + " - "
                        + filename, Toast.LENGTH_SHORT).show();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // As in getDownloadStatusText, only older systems need a manual media scan.
                    new MediaScanListener(this, this, filename, "image/jpeg", title, true);
                }
                downloadEnabled = true;
                ActivityCompat.invalidateOptionsMenu(this);
                break;
            case 3: // file already exists
                Toast.makeText(this, getString(R.string.note_wallpaper_downloaded_already_exists) + " - "
                        + filename, Toast.LENGTH_SHORT).show();
                downloadEnabled = true;
                ActivityCompat.invalidateOptionsMenu(this);
                break;
            case 5: // download still running
                Toast.makeText(this, getString(R.string.note_wallpaper_download_in_progress),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shows a multi-line text input dialog under the given tag, reusing an attached fragment if
     * there is one. onResult then sends the report with the entered text.
     */
    private void showDialogFragment(String tag, String title, String hint, int inputPolicy) {
        AlertDialogFragment dialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            dialog = AlertDialogFragment.newInputInstance(tag, title, hint, "", false, InputType.TYPE_TEXT_FLAG_MULTI_LINE, 256, inputPolicy);
        }
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Starts the download only when three checks pass: the DownloadManager task count is below
     * maxDownloadTasks, hasFreeCacheSpace returns true for the download directory, and fewer
     * downloads are active than this user's limit. The limit is 2 for anonymous users and 5 for
     * signed-in users. Anonymous users who reach the limit are offered sign-up; signed-in users
     * get a toast.
     */
    @SuppressLint("NewApi")
    private void startDownload(String imageKey, String imageUrl, int[] size) {
        if (downloadTasks.size() >= AppSettings.maxDownloadTasks) {
            Toast.makeText(this,
                    getString(R.string.note_wallpaper_download_too_much_connections) + " # "
                            + downloadTasks.size(), Toast.LENGTH_SHORT).show();
        } else if (!WallpaperUtils.hasFreeCacheSpace(downloadDir)) {
            Toast.makeText(this, R.string.toast_lackof_storage_space, Toast.LENGTH_SHORT).show();
        } else {
            // Returns without starting anything when the current item's details are not cached.
            String currentId = wallpapers.get(currentPosition).getId();
            WallpaperMessage message = bookmarkStore.getCached(currentId);
            if (message != null) {
                // Task parameters in order: URL, width, height, title, item id, file key, and a
                // trailing null slot.
                String[] params = {imageUrl, size[0] + "", size[1] + "", message.getTitle(), currentId, imageKey, null};
                ImageDownloadTask2 task = new ImageDownloadTask2(this, size[0], size[1], params[3]);
                // A null account becomes "0", and both "" and "0" count as anonymous with the
                // lower limit.
                String user = this.getAccountId();
                if (user == null) {
                    user = "0";
                }
                int max;
                boolean global;
                if (user.equals("") || user.equals("0")) {
                    max = 2;
                    global = false;
                } else {
                    max = 5;
                    global = true;
                }
                if (activeDownloads < max) {
                    // On Honeycomb and later, execute uses a serial executor, so the thread pool
                    // executor is used to let downloads run in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {
                        task.execute(params);
                    }
                } else if (!global) {
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance("download_limitation_exceed", 2,
                            null, getString(R.string.text_dialog_download_limitation_exceed), R.array.array_button_download_limitation_exceed, true);
                    dialog.show(getSupportFragmentManager(), "download_limitation_exceed");
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.note_wallpaper_download_too_much_connections), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts a completion notification that opens the given intent. The ticker shows the title only
     * when animated is true. The id is the current item id parsed as an int, so a second notice
     * for the same item replaces the first, and a non-numeric id throws.
     */
    public void showDownloadNotification(String title, boolean animated, String notificationTitle, Intent intent) {
        CharSequence text = this.getText(R.string.note_wallpaper_downloaded_success);
        String strAnimated;
        if (animated) {
            strAnimated = title;
        } else {
            strAnimated = "";
        }
        Notification notification = new Notification(R.drawable.stat_logo, strAnimated, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setLatestEventInfo(this, title, text, contentIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(Integer.parseInt(wallpapers.get(currentPosition).getId()), notification);
    }

    /**
     * Dismisses the "Waiting" dialog first. When success is true, type 1 shows the success toast
     * and any other type shows the note_wallpaper_set_failed text; when success is false no toast
     * is shown.
     */
    void onWallpaperSetResult(boolean success, int type) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Waiting");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        if (success) {
            if (type == 1) {
                Toast.makeText(this, R.string.note_wallpaper_set_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.note_wallpaper_set_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the wait-dialog toggle and result as a local broadcast, which toggleWaitReceiver
     * receives while registered.
     */
    void broadcastWaitDialogToggle(boolean toggle, int result) {
        Intent intent = new Intent("com.solvelin.wpcasa.ToggleWaitDlg");
        intent.putExtra("toggle_dlg", toggle);
        intent.putExtra("setwallpaper_result", result);
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Toggles the current item's bookmark; bUnsave true removes it. For lists other than category
     * 1, adding also calls fetchUserItems. The flag and menu are updated before the store write,
     * which sends 0 or 1 and a time-ago string based on timeOffset.
     */
    private void updateBookmark(boolean bUnsave) {
        if (bUnsave) {
            app.trackEvent("ui_action", "unbookmark", wallpapers.get(currentPosition).getId(), 0);
        } else {
            app.trackEvent("ui_action", "bookmark", wallpapers.get(currentPosition).getId(), 0);
        }
        String currentId = wallpapers.get(currentPosition).getId();
        if (this.gridCategory != 1 && !bUnsave) {
            this.bookmarkStore.fetchUserItems(this.currentPosition, currentId);
        }
        this.bookmarked = !bUnsave;
        ActivityCompat.invalidateOptionsMenu(this);

        bookmarkStore.saveBookmark(this.accountId, currentId,
                bUnsave ? 0 : 1, DateUtils.formatTimeAgo(timeOffset, "GMT+8"));
    }

    /**
     * Rebuilds loadedPages from pageHistory and sets the cursor to its last entry. For example,
     * "1:2:4" marks pages 1, 2 and 4 and leaves currentLoadedPage at 4. An empty or non-numeric
     * part throws NumberFormatException.
     */
    private void loadPageHistory() {
        String[] pageKeys = getPageKeys();
        if (loadedPages != null) {
            loadedPages.clear();
            for (String key : pageKeys) {
                loadedPages.put(Integer.parseInt(key), true);
            }
        }
        currentLoadedPage = Integer.parseInt(pageKeys[pageKeys.length - 1]);
    }

    /**
     * Finishes with RESULT_CANCELED and the do_unbookmark extra, so the caller can tell whether
     * any bookmark was toggled.
     */
    private void finishWithResult() {
        Intent intent = new Intent("");
        intent.putExtra("do_unbookmark", doUnbookmark);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Adds the comment fragment if it is absent, and removes it otherwise. The editor is offered
     * only when the login state is 1 and the user is logged in. The menu is refreshed because the
     * item actions depend on showComment.
     */
    private void toggleCommentView() {
        boolean showEditor;
        if (getLoginState() == 1 && isLoggedIn()) {
            showEditor = true;
        } else {
            showEditor = false;
        }
        FragmentTransaction tx = getSupportFragmentManager()
                .beginTransaction();
        tx.setCustomAnimations(R.anim.fragment_down, R.anim.fragment_up);
        CommentFragment comment = (CommentFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_comment");
        if (comment == null) {
            app.trackEvent("ui_action", "comment_view",
                    wallpapers.get(currentPosition).getId(),0);
            showComment = true;
            String itemId = wallpapers.get(currentPosition).getId();
            comment = new CommentFragment();
            Bundle args = new Bundle();
            args.putBoolean("show_edit", showEditor);
            args.putString("wallpaper_id", itemId);
            comment.setArguments(args);
            tx.replace(R.id.SavedCommentFrameLayout, comment, "tag_comment");
            tx.commit();
        } else {
            // The keyboard may be open from the comment editor, so it is hidden before the
            // fragment goes away.
            hideKeyboard();
            showComment = false;
            tx.remove(comment);
            tx.commit();
        }
        ActivityCompat.invalidateOptionsMenu(this);
    }

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * Crops with the chosen rectangle at the wallpaper manager's desired minimum size. Every
     * argument is passed to WallpaperCropTask as a string, in the order path, x, y, w, h, width,
     * height.
     */
    @Override
    public void onCropped(int x, int y, int w, int h,
                          String filePath, boolean lockScreen) {
        WallpaperManager manager = WallpaperManager
                .getInstance(getApplicationContext());
        int width = manager.getDesiredMinimumWidth();
        int height = manager.getDesiredMinimumHeight();
        String[] cropArgs = {filePath, "" + x, "" + y, "" + w,
                "" + h, "" + width, "" + height};
        WallpaperCropTask cropTask = new WallpaperCropTask(this);
        cropTask.execute(cropArgs);
    }

    /**
     * Merges one fetched page into the list. Items are inserted before the last element, so the
     * "-1" item stays at the end; with 51 items, new items go in from index 50. An empty page
     * removes that last element instead. A page already in loadedPages is ignored, but the adapter
     * is refreshed in every case.
     */
    @Override
    public void onListResult(int page, ArrayList<ThumbItem> wallpapers) {
        int last = this.wallpapers.size() - 1;
        if (!loadedPages.get(page)) {
            if (wallpapers.size() != 0) {
                for (ThumbItem wallpaper : wallpapers) {
                    this.wallpapers.add(last, wallpaper);
                    last++;
                }
                loadedPages.append(page, true);
            } else {
                this.wallpapers.remove(last);
            }
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Queries DownloadManager for one id. A missing row shows "Download not found!", and the
     * cursor is closed whether or not a row was found.
     */
    public void showDownloadStatus(long downloadId) {
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor cursor = downloadManager.query(myDownloadQuery);
        if (cursor == null || !cursor.moveToFirst()) {
            Toast.makeText(this, "Download not found!", Toast.LENGTH_LONG)
                    .show();
        } else {
            String statusText = getDownloadStatusText(cursor, downloadId);
            Toast.makeText(this, statusText, Toast.LENGTH_LONG).show();
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Stores the clock offset as local time minus server time, with both read in the same zone,
     * and stores the gender for ad targeting. It then refreshes accountId and the bookmark flag
     * for the signed-in user.
     */
    @Override
    protected void onLoginSuccess(Bundle bundle) {
        super.onLoginSuccess(bundle);
        String server = bundle.getString("servertime");
        long time = DateUtils
                .parseToMillis(DateUtils.formatCurrentTime("GMT+8"), "GMT+8");
        long diff = time - DateUtils.parseToMillis(server, "GMT+8");
        getPreferences().edit().putLong("TimeOffset", diff).commit();
        getPreferences().edit().putString("Gender", bundle.getString("nasgn"))
                .commit();
        Toast.makeText(this, R.string.toast_login_success,Toast.LENGTH_SHORT).show();

        this.accountId = this.getAccountId();
        bookmarked = this.isBookmarked();
    }

    /**
     * Reports preview failures to tracking. A decode failure adds the URL to retryRecord the first
     * time and removes it the second time, so the two reports alternate. Download failures report
     * the URL, and other exception types report an empty code.
     */
    @Override
    public void onPreviewError(PreviewException e, String url) {
        String code = "";
        if (e instanceof PreviewDecodeException) {
            // With no retryRecord, a decode failure reports an empty code.
            if (retryRecord != null) {
                if (!retryRecord.contains(url)) {
                    code = e.getExceptionName() + ", " + "Decode first time, " + url;
                    retryRecord.add(url);
                } else {
                    code = e.getExceptionName() + ", " + "Decode second time, " + url;
                    retryRecord.remove(url);
                }
            }
        } else if (e instanceof PreviewDownloadException) {
            code = e.getExceptionName() + ", " + url;
        }
        app.trackException(code);
    }

    /**
     * Reports a wallpaper set to the server, with the desired minimum wallpaper size, the set type
     * and the locale. Callers use type 1 for automatic set and 3 for the original download.
     */
    public void reportWallpaperSet(String id, int type) {
        int width = WallpaperManager.getInstance(this)
                .getDesiredMinimumWidth();
        int height = WallpaperManager.getInstance(this)
                .getDesiredMinimumHeight();
        String[] params = {"http://api.imagegallery.example/item/set",
                "Rootcatid=" + app.rootCatId + "&id=" + id + "&target_width=" + width + "&target_height=" + height + "&type=" + type + "&locale=" + getResources().getConfiguration().locale};
        new RequestTask(this).execute(params);
    }

    /**
     * Dispatches every list-dialog choice by tag. For the set-wallpaper dialogs, the indexes map
     * to automatic set, crop and original download, in the order each dialog lists them.
     */
    @Override
    public void onItemChosen(String tag, int which, String text) {
        String currentId = this.wallpapers.get(currentPosition).getId();
        if (tag != null) {
            if (tag.equals("setwallpaper_option")) {
                if (which == 0) {
                    this.reportWallpaperSet(currentId, 1);
                    applyCurrentImage();
                    app.trackEvent("ui_action", "set_wallpaper/auto", currentId + "_" + getUserIdOrZero(),0);
                } else if (which == 1) {
                    app.trackEvent("ui_action", "set_wallpaper/crop", currentId + "_" + getUserIdOrZero(),0);
                    this.showCropDialog();
                } else if (which == 2) {
                    reportWallpaperSet(currentId, 3);
                    this.showOriginalDownloadDialog();
                }
            } else if (tag.equals("setwallpaper_two_option")) {
                if (which == 0) {
                    app.trackEvent("ui_action", "set_wallpaper/crop", currentId + "_" + getUserIdOrZero(), 0);
                    this.showCropDialog();
                } else if (which == 1) {
                    reportWallpaperSet(currentId, 3);
                    this.showOriginalDownloadDialog();
                }
            } else if (tag.equals("setwallpaper_one_option")) {
                if (which == 0) {
                    reportWallpaperSet(currentId, 3);
                    this.showOriginalDownloadDialog();
                }
            } else if (tag.equals("download_wallpaper")) {
                WallpaperMessage message = bookmarkStore
                        .getCached(wallpapers.get(currentPosition).getId());
                String fullPath = wallpapers.get(currentPosition).getFullPath();
                if (message != null && text != null) {
                    // A label such as "1920x1080 (wide)\n2.5MB" splits on "x" into "1920" and
                    // "1080 (wide)\n2.5MB". Cutting at "(" and trimming leaves 1080.
                    String[] sizes = text.split("x");
                    if (sizes[1].indexOf("(") != -1) {
                        sizes[1] = sizes[1].substring(0, sizes[1].indexOf("("))
                                .trim();
                    }
                    int[] size = new int[sizes.length];
                    for (int i = 0; i < sizes.length; i++) {
                        size[i] = Integer.parseInt(sizes[i]);
                    }
                    String url = WallpaperSizes.buildThumbImageUrl(message,
                            size[0], size[1], -1);
                    String imageSize;
                    // Big and standard entries download the item's thumb_big file instead of the
                    // sized URL built above.
                    if (text.contains(getString(R.string.text_big_size))) {
                        imageSize = "3";
                        url = message.getEntryPath() + "thumb_big_" + imageSize + ".jpg";
                    } else if (text.contains(getString(R.string.text_standard_size))) {
                        imageSize = "2";
                        url = message.getEntryPath() + "thumb_big_" + imageSize + ".jpg";
                    }
                    // Keeps only the last path segment of the full path, so ".../abc/def.jpg"
                    // becomes "def.jpg".
                    String builtFilePath = fullPath.replaceAll(".*\\/(.*)", "$1");
                    String thumbFilePath = getThumbnailFileName(message);
                    String imageKey;
                    // When the URL equals the file getThumbnailFileName picks, the download is
                    // saved as "las_<parentId>.jpg"; otherwise it keeps the full path's file name.
                    if (thumbFilePath != null && url.equals(thumbFilePath)) {
                        imageKey = "las_" + message.getParentId() + ".jpg";
                    } else {
                        imageKey = builtFilePath;
                    }
                    startDownload(imageKey, url, size);
                    String userId = this.getAccountId();
                    if (userId != null) {
                        if (userId.equals("")) {
                            userId = "0";
                        }
                    }
                    // The event value is the parent id parsed as an int, so a non-numeric parent
                    // id throws.
                    app.trackEvent("ui_action", "download_wallpaper", message.getParentId() + "_" + sizes[0] + "x" + sizes[1] + "_" + userId, Integer.parseInt(message.getParentId()));
                    ++downloadCount;
                    ++reviewDownloadCount;
                    // The interstitial starts loading one download before it may be shown. With an
                    // interval of 10, download 9 loads it and download 10 gets the first chance.
                    if (downloadCount == interstitialDownloadInterval - 1) {
                        loadInterstitialAd();
                    }
                    boolean adShown = false;
                    if (downloadCount >= interstitialDownloadInterval) {
                        float interstitialShowCoefficient = new Random().nextFloat();
                        // The preference is a percentage, so the default of 40 gives a 0.4 chance
                        // per eligible download. When the chance hits, both counters reset even if
                        // no ad was loaded.
                        if (interstitialShowCoefficient <= prefs4.getFloat("show_interstitial_ad_percentage_download", 40) / 100) {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                adShown = true;
                                interstitialAd.show();
                            }
                            downloadCount = 0;
                            reviewDownloadCount = 0;
                        }
                    }
                    // The rating prompt is considered only on downloads where no interstitial
                    // appeared.
                    if (!adShown) {
                        if (reviewEnabled && reviewDownloadCount >= reviewDownloadInterval) {
                            long currTime = System.currentTimeMillis();
                            long duration = currTime - reviewTime;
                            // ask again only after two weeks
                            if (reviewTime == 0 || duration > 14 * 24 * 60 * 60 * 1000) {
                                // only ask when installed from the store matching the app mode
                                if (app.appMode == 1) {
                                    if (!InstallerUtils.isFromPlayStore(this)) {
                                        return;
                                    }
                                } else if (app.appMode == 2) {
                                    if (!InstallerUtils.isFromAmazonStore(this)) {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                                showReviewDialog();
                                reviewDownloadCount = 0;
                                downloadCount = 0;
                                // The first prompt records its time. A later prompt, at least two
                                // weeks on, turns the prompt off for good.
                                if (reviewTime == 0) {
                                    prefs4.edit().putLong("show_review_time", currTime).commit();
                                } else {
                                    prefs4.edit().putBoolean("enable_show_reviewdlg", false).commit();
                                    reviewEnabled = false;
                                }
                            }
                        }
                    }
                }
            } else if (tag.equals("report_dlg")) {
                reportIndex = which + 1;
                String currentTag = "report_content_optional_dlg";
                String hint = getString(R.string.text_edithint_reportcontent_optional);
                int inputPolicy = 0;
                if (text.equals(getString(R.string.text_dlgopt_cannotpreview))) {
                    reportIndex = 9;
                } else if (text.equals(getString(R.string.text_dlgopt_cannotdownload))) {
                    reportIndex = 1;
                } else if (text.equals(getString(R.string.text_dlgopt_adultcontent))) {
                    reportIndex = 2;
                } else if (text.equals(getString(R.string.text_dlgopt_copyright))) {
                    reportIndex = 5;
                    currentTag = "report_content_mandatory_dlg";
                    hint = getString(R.string.text_edithint_reportcontent_mandatory);
                    inputPolicy = 2;
                } else if (text.equals(getString(R.string.text_dlgopt_wrongtitle))) {
                    reportIndex = 6;
                    currentTag = "correct_title_dlg";
                    hint = getString(R.string.text_edithint_correcttitle);
                    inputPolicy = 2;
                } else if (text.equals(getString(R.string.text_dlgopt_wrongcategory))) {
                    reportIndex = 7;
                    currentTag = "correct_category_dlg";
                    hint = getString(R.string.text_edithint_correctcategory);
                    inputPolicy = 2;
                } else if (text.equals(getString(R.string.text_dlgopt_other))) {
                    reportIndex = 8;
                    currentTag = "report_content_mandatory_dlg";
                    hint = getString(R.string.text_edithint_reportcontent_mandatory);
                    inputPolicy = 2;
                }
                showDialogFragment(currentTag, text, hint, inputPolicy);
            }
        }
    }

    /**
     * Sends the report for the current item using the reportIndex set in onItemChosen. Types 1 and
     * 9 also attach the item's full path. The message text is URL-encoded into the form.
     */
    @Override
    public void onResult(String tag, String text) {
        String id = wallpapers.get(currentPosition).getId();
        String root = app.rootCatId;
        String action = "" + reportIndex;
        Locale locale = getResources().getConfiguration().locale;
        PackageInfo pInfo;
        // If the package lookup fails, the version is sent as 0.
        int version = 0;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        String platform = "Android_" + android.os.Build.VERSION.RELEASE;
        String message = text;
        try {
            // If encoding fails, the raw text is sent.
            message = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] params = {"http://api.imagegallery.example/item/report",
                "Rootcatid=" + root + "&id=" + id + "&type=" + action + "&lang=" + locale + "&message=" + message + "&app_version=" + version + "&screen_width=" + screenWidth + "&screen_height=" + screenHeight + "&platform=" + platform};
        // Types 1 and 9 are the cannot-download and cannot-preview reports.
        if (action.equals("1") || action.equals("9")) {
            String fullPath = wallpapers.get(currentPosition).getFullPath();
            params[1] += "&param=" + fullPath;
        }
        ReportTask task = new ReportTask(BookmarkPreviewActivity.this);
        task.execute(params);
    }

    /**
     * Applies the zoom state only when strId is the item on screen, so callbacks from offscreen
     * pages leave the button alone.
     */
    public void refreshCurrent(String strId, boolean zoomInState) {
        if (currentPosition <= wallpapers.size() - 1) {
            if (strId.equals(wallpapers.get(currentPosition).getId())) {
                setZoomMode(zoomInState);
            }
        }
    }

    /**
     * This callback handles the positive button of these dialogs; onNegativeClick handles the
     * cancel button.
     */
    @Override
    public void onPositiveClick(String tag) {
        if (tag.equals("default_set_wallpaper")) {
            String currentId = wallpapers.get(currentPosition).getId();
            this.reportWallpaperSet(currentId, 1);
            this.applyCurrentImage();
            app.trackEvent("ui_action", "set_wallpaper/auto",
                    currentId + "_" + getUserIdOrZero(), 0);
        } else if (tag.equals("review_rate_app")) {
            app.trackEvent("sys_notify", "request_review/ok", getUserIdOrZero(), 0);
            Uri uri = Uri.parse(app.marketUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            prefs4.edit().putBoolean("enable_show_reviewdlg", false).commit();
        } else if (tag.equals("download_limitation_exceed")) {
            app.trackEvent("sys_notify", "request_signup/conc_download/ok", "", 0);
            showLoginDialog();
        }
    }

    @Override
    public void onDownloadResult(String tag, String result) {
        // Handles the result of the TaskFragment started by showOriginalDownloadDialog. The wait
        // dialog is dismissed first. A non-null result is the local file path, which is offered
        // through an ACTION_ATTACH_DATA chooser as a JPEG so the user can pick an app to set it.
        if (tag.equals("download_original")) {
            AlertDialogFragment waitDlg = (AlertDialogFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "download_waiting");
            if (waitDlg != null) {
                waitDlg.dismissAllowingStateLoss();
            }
            if (result != null) {
                Uri data = Uri.fromFile(new File(result));
                Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension("jpg");
                i.setDataAndType(data, mimeType);
                startActivityForResult(Intent.createChooser(i, ""), 1);
                String currentId = wallpapers.get(currentPosition).getId();
                app.trackEvent("ui_action", "set_wallpaper/other", currentId + "_" + getUserIdOrZero(), 0);
            }
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        if (tag.equals("review_rate_app")) {
            app.trackEvent("sys_notify", "request_review/cancel", getUserIdOrZero(), 0);
        } else if (tag.equals("download_limitation_exceed")) {
            app.trackEvent("sys_notify", "request_signup/conc_download/cancel", "", 0);
        }
    }

    /**
     * Shows the option list for type 3, 2 or 1 under its own tag, only if no fragment with that
     * tag is attached; any other type shows nothing. onItemChosen dispatches on the same tags.
     */
    public void showSetWallpaperOptions(int type) {
        if (type == 3) {
            AlertDialogFragment dialog = (AlertDialogFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "setwallpaper_option");
            if (dialog == null) {
                String title = getString(R.string.title_set_wallpaper);
                dialog = AlertDialogFragment.newListInstance(
                        "setwallpaper_option",
                        title,
                        getResources().getStringArray(
                                R.array.set_wallpaper_option), true);
                dialog.show(getSupportFragmentManager(),
                        "setwallpaper_option");
            }
        } else if (type == 2) {
            AlertDialogFragment dialog = (AlertDialogFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "setwallpaper_two_option");
            if (dialog == null) {
                String title = getString(R.string.title_set_wallpaper);
                dialog = AlertDialogFragment.newListInstance(
                        "setwallpaper_two_option",
                        title,
                        getResources().getStringArray(
                                R.array.set_wallpaper_option_2), true);
                dialog.show(getSupportFragmentManager(),
                        "setwallpaper_two_option");
            }
        } else if (type == 1) {
            AlertDialogFragment dialog = (AlertDialogFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "setwallpaper_one_option");
            if (dialog == null) {
                String title = getString(R.string.title_set_wallpaper);
                dialog = AlertDialogFragment.newListInstance(
                        "setwallpaper_one_option",
                        title,
                        getResources().getStringArray(
                                R.array.set_wallpaper_opiton_1), true);
                dialog.show(getSupportFragmentManager(),
                        "setwallpaper_one_option");
            }
        }
    }

    @Override
    public void onNeutralClick(String tag) {

    }

    /**
     * Removes any queued updatePreviewRunnable before posting again, so only one is pending at a
     * time. State 3 marks zoomed in and state 1 marks zoomed out.
     */
    public void setZoomMode(boolean zoomIn) {
        zoomModeButton.removeCallbacks(updatePreviewRunnable);
        if (zoomIn) {
            zoomed = true;
            previewButtonState = 3;
        } else {
            zoomed = false;
            previewButtonState = 1;
        }
        scrollRetryCount = 0;
        zoomModeButton.post(updatePreviewRunnable);
    }

    /**
     * Does nothing when the button is null or the state is not 1, 2 or 3.
     */
    public void updateZoomButton(int state) {
        if (zoomModeButton != null) {
            switch (state) {
                case 1: // disable state
                    zoomModeButton.setEnabled(false);
                    zoomModeButton.setImageResource(R.drawable.btn_zoom_in);
                    break;
                case 2: // preview mode
                    zoomModeButton.setEnabled(true);
                    zoomModeButton.setImageResource(R.drawable.btn_zoom_in);
                    break;
                case 3: // zoom mode
                    zoomModeButton.setEnabled(true);
                    zoomModeButton.setImageResource(R.drawable.btn_zoomout);
                    break;
            }
        }
    }

    /**
     * Posted on zoomModeButton by setZoomMode and onPageSelected, and holds this activity.
     */
    Runnable updatePreviewRunnable = new RepeatRunnable(this);

    public void removeRetryRecord(String url) {
        if (retryRecord != null) {
            retryRecord.remove(url);
        }
    }

    /**
     * Acts only for URLs in retryRecord. It deletes the cached file named after the URL from the
     * cache's "tmp" folder, then refreshes the adapter so the page can load again.
     */
    public void clearCachedFile(String url) {
        if (retryRecord.contains(url)) {
            String fileExtension = WallpaperUtils.getFileName(url);
            File cacheDir = MemoryUtils.getCacheDir(getApplicationContext());
            if (cacheDir != null) {
                WallpaperUtils.deleteFile(cacheDir.getPath() + "/tmp",
                        fileExtension);
            }
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onBackPressed() {
        // An open comment view is closed first; only a second back press finishes the activity.
        if (showComment) {
            this.toggleCommentView();
        } else {
            this.finishWithResult();
        }
    }

    @Override
    public void onClick(View v) {
        // Prev and next check the list bounds and refresh the adapter before moving the pager with
        // a smooth scroll.
        if (v.getId() == R.id.savedprevButton) {
            if (currentPosition - 1 >= 0) {
                pagerAdapter.notifyDataSetChanged();
                imagePager.setCurrentItem(currentPosition - 1, true);
            }
        } else if (v.getId() == R.id.savednextButton) {
            if (currentPosition + 1 < wallpapers.size()) {
                pagerAdapter.notifyDataSetChanged();
                imagePager.setCurrentItem(currentPosition + 1, true);
            }
        } else if (v.getId() == R.id.savedbackButton) {
            finishWithResult();
        } else if (v.getId() == R.id.savedpreviewModeButton) {
            // Zoom toggles only on a loaded image. A start scale of 1 or more shows the
            // note_zoomin_max toast instead. Otherwise the image zooms in or out, and the image's
            // listener is told the new state.
            ZoomImageView imageView = imagePager.getCurrentZoomImage();
            if (imageView != null) {
                if (imageView.isImageLoaded()) {
                    if (imageView.getStartScale() >= 1) {
                        Toast.makeText(this, R.string.note_zoomin_max,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!zoomed) {
                            imageView.zoomIn();
                        } else {
                            imageView.zoomOut();
                        }
                        zoomed = !zoomed;
                        ZoomCallbacks callback = imageView
                                .getOnZoomImageStateChangeListener();
                        if (callback != null) {
                            callback.setZoomedIn(zoomed);
                        }
                    }
                }
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: preferences and counters first, then the layout, then the list from
        // saved state or the intent, page history, store, image loader, views, pager and ads. The
        // last step is onPageSelected for the starting item.
        super.onCreate(savedInstanceState);
        app = WpcasaApp.getInstance(this);
        prefs4 = PreferenceManager.getDefaultSharedPreferences(this
                .getApplicationContext());
        interstitialDownloadInterval = prefs4.getInt("show_interstitial_download_count", 10);
        reviewDownloadInterval = prefs4.getInt("request_review_download_count", 12);
        reviewEnabled = prefs4.getBoolean("enable_show_reviewdlg", true);
        reviewTime = prefs4.getLong("show_review_time", 0);
        downloadDir = Environment.getExternalStorageDirectory() + "/"
                + app.storageFolderName + "/download/";
        downloadPath = app.storageFolderName + "/" + "download" + "/";

        this.getSupportActionBar().setLogo(R.drawable.ic_cat_0);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayUseLogoEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().show();
        this.setContentView(R.layout.activity_savedpreview);

        this.loadedPages = new SparseBooleanArray();

        IntentFilter filter = new IntentFilter("com.solvelin.wpcasa.ToggleWaitDlg");
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(toggleWaitReceiver, filter);

        String rootCategoryId = null;
        // Recreation restores the list, position, paging and counters from the bundle; the intent
        // is read only on first creation.
        if (savedInstanceState != null) {
            this.showComment = savedInstanceState.getBoolean("show_comment",
                    false);
            this.currentPosition = savedInstanceState.getInt("cur_pos");
            this.gridCategory = savedInstanceState.getInt("grid_category");
            this.wallpapers = (ArrayList<ThumbItem>) savedInstanceState
                    .getSerializable("wpcasadata_list");
            rootCategoryId = savedInstanceState.getString("root_cat_id");
            pageHistory = savedInstanceState.getString("_page");
            apiUrl = savedInstanceState.getString("_url");
            randomMode = savedInstanceState.getBoolean("_random");
            currentLoadedPage = savedInstanceState.getInt("current_loaded_page");
            totalPage = savedInstanceState.getInt("_total_page");
            previewButtonState = savedInstanceState.getInt("preview_btn_state");
            reportIndex = savedInstanceState.getInt("report_index");
            retryRecord = savedInstanceState.getStringArrayList("retry_record");
            this.downloadCount = savedInstanceState.getInt("download_count");
            this.reviewDownloadCount = savedInstanceState.getInt("show_review_download_count");
        } else {
            Intent data = this.getIntent();
            wallpapers = (ArrayList<ThumbItem>) data.getSerializableExtra("ArrayList");
            currentPosition = data.getIntExtra("Position", 0);
            gridCategory = data.getIntExtra("grid_category", 1);
            pageHistory = "1";
            // The default template is used only when no "_cache_url" preference is stored.
            apiUrl = prefs4.getString("_cache_url", "http://example.com?page=%1s");
            randomMode = prefs4.getBoolean("_random_mode", false);
            // The stored count is divided by 50 with integer division, so "230" gives 4. A
            // non-numeric value throws.
            totalPage = Integer.parseInt(prefs4.getString("_total_page", "0")) / 50;
            Log.i("dump", "page hist [" + pageHistory + "]");
            Log.i("dump", "api url= " + apiUrl);
            Log.i("dump", "isRandom = " + randomMode);
            Log.i("dump", "Total page=" + totalPage);
            Log.e(TAG, "list size = " + wallpapers.size());
            // For non-saved lists that end on a full 50-item page, a "-1" item is appended so the
            // pager has a slot after the end. 100 items become 101.
            if (!(gridCategory == 1)) {
                pageHistory = prefs4.getString("_cache_page_history", "1");
                if (wallpapers.size() % 50 == 0) {
                    wallpapers.add(new ThumbItem("-1", "", ""));
                }
            }
            previewButtonState = 1;
            Log.i("dump", "page hist [" + pageHistory + "]");
            // The retry list is created only on first creation; after recreation it holds whatever
            // the bundle saved, which may be null.
            if (retryRecord == null) {
                retryRecord = new ArrayList<String>();
            }

            downloadCount = 0;
            reviewDownloadCount = 0;
        }

        // Runs after both branches have set pageHistory, so loadedPages and the cursor match the
        // list.
        loadPageHistory();
        this.accountId = this.getAccountId();
        this.timeOffset = this.getPreferences().getLong("TimeOffset", 0);
        this.bookmarkStore = WallpaperDataManager.getOrCreateInstance(this
                .getApplicationContext(), app.rootCatId);
        if (rootCategoryId != null) {
            this.bookmarkStore.setCategoryId(rootCategoryId);
        }
        this.notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        this.downloadManager = (DownloadManager) this
                .getSystemService(DOWNLOAD_SERVICE);

        downloadTasks = new HashMap<Long, String>();
        corruptDownloads = new HashMap<Long, String>();

        // The doubled width picks the size tier. A 540px screen gives 1080, which falls in the
        // medium tier; 600px gives 1200, which falls in the large tier.
        int screenWidth = getResources().getDisplayMetrics().widthPixels * 2;
        if (screenWidth >= 1200) {
            maxDimensionSmall = AppSettings.largeFileSizeLimit;
            maxDimensionLarge = AppSettings.largeWidthLimit;
        } else if (screenWidth >= 960) {
            maxDimensionSmall = AppSettings.mediumFileSizeLimit;
            maxDimensionLarge = AppSettings.mediumWidthLimit;
        } else {
            maxDimensionSmall = AppSettings.smallFileSizeLimit;
            maxDimensionLarge = AppSettings.smallWidthLimit;
        }

        // The display width is used for both the loader's width and height.
        int preferredHeight = getResources().getDisplayMetrics().widthPixels;
        String suffix = "preview";
        if (gridCategory == 1) { suffix = "save"; }

        this.imageLoader = new ImageLoader(this, preferredHeight,preferredHeight);
        imageLoader.setFadeIn(true);
        imageLoader.setLoadMode(1);
        imageLoader.setPaused(false);
        imageLoader.setListener(this);

        // The memory cache is a quarter of the app's memory class in bytes, so a memory class of
        // 64 gives 16MB.
        ImageCacheConfig config = new ImageCacheConfig(suffix, 31457280);
        config.memCacheSize = ((MemoryUtils.getMemoryClass(this) * 1024 * 1024) / 4);
        Log.e(TAG, "memcache size = " + config.memCacheSize);

        imageLoader.setImageCache(ImageCacheFactory.create(this, config));

        titleView = (TextView) findViewById(R.id.savedpreview_titleView);
        prevButton = (ImageButton) findViewById(R.id.savedprevButton);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.savednextButton);
        nextButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.savedbackButton);
        backButton.setOnClickListener(this);
        zoomModeButton = (ImageButton) findViewById(R.id.savedpreviewModeButton);
        zoomModeButton.setOnClickListener(this);

        // Needs accountId and bookmarkStore, which are set above.
        bookmarked = this.isBookmarked();
        imagePager = (ImageViewPager) findViewById(R.id.zoomimageViewPager);
        imagePager.setPageMargin(100);
        pagerAdapter = new PreviewPagerAdapter(this, getSupportFragmentManager());

        imagePager.setAdapter(pagerAdapter);
        imagePager.setOnPageChangeListener(this);
        imagePager.setCurrentItem(currentPosition);
        // Older devices keep no offscreen pages, to save memory.
        imagePager.setOffscreenPageLimit(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 2 : 0);

        // In landscape the title and zoom button are hidden; onPageSelected shows the title again
        // only in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleView.setVisibility(View.GONE);
            zoomModeButton.setVisibility(View.GONE);
        }

        adContainer = (LinearLayout) findViewById(R.id.savedpreview_adView);
        adView = new AdView(this);
        adView.setAdUnitId(app.bannerAdUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);

        adContainer.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        // Gender targeting is added only for logged-in users, from the value onLoginSuccess
        // stores.
        if (isLoggedIn()) {
            builder.setGender(AppSettings.getGender(getPreferences()));
        }
        adRequest = builder.build();
        updateAdVisibility(prefs4);
        // Called directly so the starting item's detail fetch, bookmark flag and zoom button setup
        // run without a page change.
        this.onPageSelected(currentPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: the banner, the static inbox style, the local receiver, the image
        // cache, and the store callback, so that the store does not call back into a destroyed
        // activity.
        adView.destroy();
        super.onDestroy();
        sharedInboxStyle = null;

        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .unregisterReceiver(toggleWaitReceiver);

        if (imageLoader != null) {
            imageLoader.closeCache();
            imageLoader.setListener(null);
        }
        if (bookmarkStore != null) {
            this.bookmarkStore.setCallback(null);
        }
        System.gc();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so it does nothing here.
        if ((keyCode == KeyEvent.KEYCODE_MENU))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (showComment) {
                this.toggleCommentView();
            } else {
                finishWithResult();
            }
        } else if (itemId == R.id.action_like) {
            // Bookmarking needs login state 1 and a logged-in user; otherwise the login dialog
            // appears.
            if (getLoginState() == 1 && isLoggedIn()) {
                doUnbookmark = true;
                this.updateBookmark(bookmarked);
            } else {
                this.showLoginDialog();
            }
        } else if (itemId == R.id.action_share) {
            String currentId = wallpapers.get(currentPosition).getId();
            WallpaperMessage msg = bookmarkStore.getCached(currentId);
            if (msg != null) {
                app.trackEvent("ui_action", "share_wallpaper", currentId + "_" + getUserIdOrZero(), 0);
                String shareUrl = "http://www.imagegallery.example/wallpapers/show/" + msg.getParentId();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, msg.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, msg.getTitle() + "\n"
                        + shareUrl);
                startActivity(Intent.createChooser(intent,
                        getText(R.string.menu_share)));
            }
        } else if (itemId == R.id.action_setwallpaper) {
            ZoomImageView imageView = imagePager.getCurrentZoomImage();
            // Set-wallpaper needs a loaded image on the current page, because the choice may set
            // the displayed drawable.
            if (imageView != null && imageView.isImageLoaded()) {
                showSetWallpaperDialog();
            }
        } else if (itemId == R.id.action_download) {
            this.downloadWallpaper();
        } else if (itemId == R.id.action_comment) {
            this.toggleCommentView();
        } else if (itemId == R.id.action_report) {
            this.showReportDialog();
        } else if (itemId == R.id.action_info) {
            String currentId = wallpapers.get(currentPosition).getId();
            app.trackEvent("ui_action", "item/info", currentId + "_" + getUserIdOrZero(), 0);
            this.showWallpaperInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refreshes the adapter as soon as a drag begins.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fetches the item's details if they are not cached, passing this activity as the
        // callback.
        ThumbItem currentItem = wallpapers.get(position);
        if (!bookmarkStore.isCached(currentItem.getId())) {
            String wallId = currentItem.getId();
            bookmarkStore.fetchPage(this.gridCategory, position, wallId, this);
            // Maps a list position to its page slot. Position 120 falls in slot 2, and keyAt(2)
            // returns the third-smallest loaded page key. This relies on loadedPages holding one
            // key per 50-item block in order; a position past the loaded pages, such as the
            // placeholder, has no page to fetch.
            int index = position / 50;
            if (index < loadedPages.size()) {
                int startPage = loadedPages.keyAt(index);
                String[] params = {gridCategory + "", "1",
                        prefs4.getString("_cache_url", "%1s").replace("%1s", startPage + "")};
                MessageLoadTask task = new MessageLoadTask(bookmarkStore);
                task.execute(params);
            }
        }
        // Leaving a page cancels zoom; reselecting the same position keeps it.
        if (currentPosition != position) {
            zoomed = false;
        }
        this.currentPosition = position;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!titleView.isShown()) {
                titleView.setVisibility(View.VISIBLE);
            }
        }
        this.bookmarked = isBookmarked();
        ActivityCompat.invalidateOptionsMenu(this);
        scrollRetryCount = 0;
        previewButtonState = 1;
        // The button state starts disabled, and the runnable runs 100ms later to check the new
        // page's image.
        zoomModeButton.postDelayed(updatePreviewRunnable, 100);
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
        unregisterReceiver(downloadCompleteReceiver);

        imageLoader.setPaused(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem btnBookmark = menu.findItem(R.id.action_like);
        MenuItem btnShare = menu.findItem(R.id.action_share);
        MenuItem btnSetWallpaper = menu.findItem(R.id.action_setwallpaper);
        MenuItem btnDownload = menu.findItem(R.id.action_download);
        // The store may be null here, as the menu can be prepared before onCreate assigns it.
        if (bookmarkStore == null) {
            bookmarkStore = WallpaperDataManager.getInstance();
        }
        WallpaperMessage msg = null;
        if (wallpapers != null) {
            if (wallpapers.get(currentPosition) != null) {
                msg = bookmarkStore.getCached(wallpapers.get(currentPosition).getId());
            }
        }
        if (msg != null) {
            if (titleView != null) {
                titleView.setText(msg.getTitle());
            }
        }
        // Bookmark and share need cached details and no open comment view; set-wallpaper and
        // download need the same, plus their own checks.
        boolean actionsEnabled = msg != null && !showComment;

        btnBookmark.setEnabled(actionsEnabled);
        btnShare.setEnabled(actionsEnabled);

        if (!actionsEnabled) {
            btnSetWallpaper.setEnabled(actionsEnabled);
            btnDownload.setEnabled(actionsEnabled);
        } else {
            if (msg != null) {
                // Portrait items can always be set. Landscape items need big thumb "3" or a file
                // within largeFileSizeLimit, the same checks showSetWallpaperDialog uses.
                if (msg.getHeight() > msg.getWidth()) {
                    btnSetWallpaper.setEnabled(true);
                } else {
                    if (msg.getEntryBigThumbs().contains("3")
                            || msg.getEntryFileSize() <= AppSettings.largeFileSizeLimit) {
                        btnSetWallpaper.setEnabled(true);
                    } else {
                        btnSetWallpaper.setEnabled(false);
                    }
                }
            }
            if (downloadEnabled) {
                btnDownload.setEnabled(true);
            } else {
                btnDownload.setEnabled(false);
            }
        }

        if (bookmarked) {
            btnBookmark.setIcon(R.drawable.ic_bookmarkb);
        } else {
            btnBookmark.setIcon(R.drawable.barbtn_bookmark);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookmarkStore == null) {
            this.bookmarkStore = WallpaperDataManager.getOrCreateInstance(this
                    .getApplicationContext(), app.rootCatId);
        }

        // Pairs with the unregister in onPause, so completions arrive only while the activity is
        // resumed.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        adView.resume();
        imageLoader.setPaused(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_comment", showComment);
        outState.putInt("cur_pos", currentPosition);
        outState.putInt("grid_category", gridCategory);
        outState.putSerializable("wpcasadata_list", wallpapers);
        if (bookmarkStore != null) {
            if (bookmarkStore.getCategoryId() != null) {
                outState.putString("root_cat_id", bookmarkStore.getCategoryId());
            }
        }
        // The local pageHistory shadows the field. Pages 1, 2 and 4 give "1:2:4". A key with a
        // false value leaves an empty part between colons.
        int pageCount = loadedPages.size();
        String pageHistory = "";
        for (int i = 0; i < pageCount; i++) {
            if (loadedPages.valueAt(i)) {
                pageHistory += loadedPages.keyAt(i);
            }
            if (i < pageCount - 1) {
                pageHistory += ":";
            }
        }
        outState.putString("_page", pageHistory);
        outState.putString("_url", apiUrl);
        outState.putBoolean("_random", randomMode);
        outState.putInt("_total_page", totalPage);
        outState.putInt("current_loaded_page", currentLoadedPage);

        outState.putInt("preview_btn_state", previewButtonState);
        outState.putInt("report_index", reportIndex);
        outState.putInt("download_count", downloadCount);
        outState.putInt("show_review_download_count", reviewDownloadCount);
        if (retryRecord != null) {
            outState.putStringArrayList("retry_record", retryRecord);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Any preference change re-runs the ad check, which acts only on "purchased_app".
        if (sharedPreferences != null) {
            updateAdVisibility(sharedPreferences);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus refreshes the menu, so closed dialogs or finished tasks show up in the
        // enabled items.
        if (hasFocus) {
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    /**
     * Shows a wait dialog and starts a "download_original" TaskFragment with the URL, the parent
     * id and downloadDir. Each is added only when none with its tag is attached, so repeated taps
     * do not start a second download. The result arrives in onDownloadResult.
     */
    public void showOriginalDownloadDialog() {
        WallpaperMessage cache = bookmarkStore.getCached(wallpapers
                .get(currentPosition).getId());
        if (cache != null) {
            String newUrl = getThumbnailFileName(cache);
            if (newUrl != null) {
                AlertDialogFragment waitDialog = (AlertDialogFragment) this
                        .getSupportFragmentManager().findFragmentByTag(
                                "download_waiting");
                if (waitDialog == null) {
                    String title = getString(R.string.note_wait);
                    waitDialog = AlertDialogFragment.newMessageInstance(
                            "download_waiting", title, false);
                    waitDialog.show(getSupportFragmentManager(),
                            "download_waiting");
                }
                if (getSupportFragmentManager().findFragmentByTag(
                        "download_original") == null) {
                    Bundle args = new Bundle();
                    String[] params = {newUrl, cache.getParentId(),
                            downloadDir};
                    args.putStringArray("string_array", params);
                    TaskFragment task = TaskFragment.newInstance(
                            "download_original", args);
                    FragmentTransaction ft = getSupportFragmentManager()
                            .beginTransaction();
                    ft.add(task, "download_original");
                    ft.commitAllowingStateLoss();
                }
            }
        }

    }

    /**
     * Opens the crop dialog on the file getThumbnailFileName picks, together with the item's size
     * and downloadDir. It does nothing without cached details or a usable file, or while a crop
     * dialog is attached.
     */
    public void showCropDialog() {
        WallpaperMessage cache = this.bookmarkStore
                .getCached(this.wallpapers.get(currentPosition).getId());
        if (cache != null) {
            String key = this.getThumbnailFileName(cache);
            if (key == null) {
                return;
            }
            CropWallpaperDialogFragment cropDlg = (CropWallpaperDialogFragment) this
                    .getSupportFragmentManager().findFragmentByTag(
                            "setwallpaper_crop");
            if (cropDlg == null) {
                cropDlg = CropWallpaperDialogFragment.newInstance(key, cache.getParentId(), cache.getWidth(), cache.getHeight(), downloadDir);
                cropDlg.show(this.getSupportFragmentManager(),
                        "setwallpaper_crop");
            }
        }
    }

    /**
     * Advances the page cursor and queues a background fetch. In random mode it keeps drawing
     * from 0 to totalPage - 1 until it hits a page not yet loaded; page 0, before the first page,
     * brings no wallpapers and is never marked loaded, so the loop ends. In sequential mode it moves the cursor to the next page and skips one page if
     * that page is already loaded; a fetch is queued only when the final page is unloaded.
     */
    public void loadNextPage() {
        do {
            if (randomMode) {
                currentLoadedPage = (int) (Math.random() * totalPage);
            } else {
                // The cursor is the last page loaded, so with pages 1 and 2 loaded it becomes 3.
                currentLoadedPage++;
                if (loadedPages.get(currentLoadedPage)) {
                    currentLoadedPage++;
                }
            }
        } while (randomMode
                && loadedPages.get(currentLoadedPage));
        // Sequential mode may land on an already-loaded page after skipping one, so the fetch is
        // queued only for an unloaded page.
        if (!loadedPages.get(currentLoadedPage)) {
            // "%1s" in the template becomes the page number, so page 3 fills the template with 3.
            String next = apiUrl.replace("%1s", "" + currentLoadedPage);
            String[] stringArray = {currentLoadedPage + "", next};
            Bundle args = new Bundle();
            args.putStringArray("string_array", stringArray);
            TaskFragment task = TaskFragment.newInstance(
                    "load_nextpage", args);
            // The task reports its page back to onListResult through this callback.
            task.setListCallback(this);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(task, "load_nextpage");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the account id, or "0" when it is null or empty.
     */
    public String getUserIdOrZero() {
        String userId = getAccountId();
        if (TextUtils.isEmpty(userId)) {
            userId = "0";
        }
        return userId;
    }

    /**
     * Shows the rating prompt only if none is attached. The store name is "Playstore" for app mode
     * 1 and "Appstore" otherwise; the buttons return under the tag "review_rate_app".
     */
    public void showReviewDialog() {
        AlertDialogFragment reviewDlg = (AlertDialogFragment) this.getSupportFragmentManager().findFragmentByTag("review_rate_app");
        if (reviewDlg == null) {
            String message = "";
            if (app.appMode == 1) {
                message = String.format(getString(R.string.text_dlg_review_message), "Playstore");
            } else {
                message = String.format(getString(R.string.text_dlg_review_message), "Appstore");
            }
            reviewDlg = AlertDialogFragment.newInstance("review_rate_app", 2,
                    getString(R.string.text_title_review), message, R.array.review_rate_app, false);
            reviewDlg.show(this.getSupportFragmentManager(), "review_rate_app");
        }
    }


}
