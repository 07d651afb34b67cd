/*
 * End-to-end Robolectric tests of NewThumbListActivity's thumbnail grid and of
 * BookmarkPreviewActivity with each of its menu items, all run against one StubServer for the
 * class. Before each test the data and login singletons are cleared, AsyncTasks are made to run
 * inline, external storage is mounted, the static download counter is zeroed and the recorded
 * POSTs are cleared. Some work, such as image loading, still runs on real threads. For that reason
 * settle polls a condition with real sleeps while it advances the main looper, and each test
 * asserts after settle returns. The helpers open the category 1011 grid, tap into the preview and
 * wait for its image, pick rows in dialog fragments by tag, search view trees, and return the
 * latest POST recorded for a path.
 */
package com.solvelin.wpcasa.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.resources.IdRes;
import com.solvelin.wpcasa.util.CropImage;
import com.solvelin.wpcasa.util.WallpaperSizes;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import com.solvelin.lib.login.LoginManager;
import com.solvelin.stubserver.GridEndpoints;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.MyPreferenceActivity;
import com.solvelin.wpcasa.NewThumbListActivity;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The thumbnail grid and the preview with each item of its menu, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class GridPreviewTest {
    /**
     * Shared by every test; each test changes the catalog it serves only by adding items.
     */
    private static StubServer server;
    /**
     * The application context of the current test, used for resources, preferences and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(WallpaperDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The counter is static and so survives between tests; it is reset so that each test's
        // download limit starts from zero.
        BookmarkPreviewActivity.activeDownloads = 0;
        // The POST log is static too; it is cleared so that lastPost sees only this test's
        // requests.
        GridEndpoints.posts.clear();
    }

    /**
     * Polls for up to 1200 rounds of 25 ms, about 30 seconds. Each round sleeps so that background
     * threads can make progress and then advances the main looper clock by 25 ms so that posted
     * and delayed messages run. On timeout it returns without failing, so the assertion that
     * follows reports the failure. The final idle runs anything that has become due.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws one frame of the window, as the display does (views compute their scroll while drawn). */
    private static boolean frame(View decor) {
        // Draws the whole decor view into a bitmap of its own size. It returns true so that it can
        // be chained with && inside a settle condition and run on every poll.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The grid of category 1011 (64 wallpapers), opened as CategoryListFragment opens a category. */
    private NewThumbListActivity openGrid() throws InterruptedException {
        // Category 1011 has 64 wallpapers, and the first server page holds 50 of them.
        Intent intent = new Intent().putExtra("_catid", "1011").putExtra("_title", "Nature").putExtra("_pageCnt", "64");
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        // Returns once the grid has set its adapter, meaning the first page has arrived.
        settle(() -> fragment(grid).gridView.getAdapter() != null);
        return grid;
    }

    private static ThumbGridFragment fragment(FragmentActivity activity) {
        return (ThumbGridFragment) activity.getSupportFragmentManager().findFragmentByTag("thumb_grid");
    }

    /** Taps a grid cell and starts the preview the grid asks for, with its image shown. */
    private BookmarkPreviewActivity openPreview(NewThumbListActivity grid, int position) throws InterruptedException {
        // Robolectric only records the intent that the grid's click starts, so the preview is
        // built here from that intent.
        fragment(grid).gridView.performItemClick(null, position, position);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(BookmarkPreviewActivity.class.getName(), intent.getComponent().getClassName());
        BookmarkPreviewActivity preview = Robolectric.buildActivity(BookmarkPreviewActivity.class, intent).setup().get();
        awaitImage(preview, position);
        return preview;
    }

    /** Waits until the page's own image has arrived and faded in; each of the two resets its zoom button. */
    private static void awaitImage(BookmarkPreviewActivity preview, int page) throws InterruptedException {
        // Waits until three things hold: the pager shows the requested page, that page's zoom view
        // exists, and its image is loaded; both the arrival and the fade-in reset the zoom button.
        settle(() -> preview.imagePager.getCurrentItem() == page && preview.imagePager.getCurrentZoomImage() != null
                && preview.imagePager.getCurrentZoomImage().isImageLoaded());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the fade-in ends
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Idles first so that pending fragment transactions commit. It returns null if the
        // fragment is absent or has been dismissed and removed.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static void choose(FragmentActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag)).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the view itself if it has the type, otherwise the first
     * match among its children in order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static Map<String, String> lastPost(String path) {
        // Searched from the end, so the most recent POST to the path wins. Each entry maps "path"
        // and the posted form fields to their values; null means that path was never posted.
        for (int i = GridEndpoints.posts.size() - 1; i >= 0; i--) {
            if (GridEndpoints.posts.get(i).get("path").equals(path)) return GridEndpoints.posts.get(i);
        }
        return null;
    }

    @Test
    public void gridPagesIntoPageTwoAndOpensThePreview() throws Exception {
        NewThumbListActivity grid = openGrid();
        ThumbGridFragment fragment = fragment(grid);
        // The first page gives 50 cells. Selecting cell 48, near the end, makes the grid request
        // page two, which brings the total to 64.
        assertEquals(50, fragment.gridView.getAdapter().getCount());
        fragment.gridView.setSelection(48);
        settle(() -> fragment.gridView.getAdapter().getCount() == 64);
        assertEquals(64, fragment.gridView.getAdapter().getCount());

        BookmarkPreviewActivity preview = openPreview(grid, 55);
        // The preview receives the grid's list in the same order, so position 55 is the same
        // wallpaper in both.
        assertEquals(fragment.items.get(55).getId(), preview.wallpapers.get(55).getId());
        assertEquals("Nature", grid.getSupportActionBar().getTitle());
    }
    @Test
    public void itemDataComesFromItsOwnPageAfterTheNextPageLoaded() throws Exception {
        NewThumbListActivity grid = openGrid();
        ThumbGridFragment fragment = fragment(grid);
        fragment.gridView.setSelection(48);
        settle(() -> fragment.gridView.getAdapter().getCount() == 64);
        String id = fragment.items.get(10).getId();
        // With the cache emptied, item 10's data can only come back through loadPageData, and it
        // must still come from page one now that page two is also loaded.
        WallpaperDataManager.getInstance().clearCache();
        grid.loadPageData(10, 10, id);
        settle(() -> WallpaperDataManager.getInstance().isCached(id));
        assertTrue(WallpaperDataManager.getInstance().isCached(id));
    }

    @Test
    public void dataManagerPagesTheListEachGridLoads() throws Exception {
        // Three kinds of grid: by colour, an editor collection, and a search whose query has a
        // non-ASCII character.
        Intent[] grids = {
                new Intent().putExtra("_catid", "0").putExtra("_title", app.getString(R.string.cat_by_color))
                        .putExtra("_colorId", "2").putExtra("_colorCode", "ff9800"),
                new Intent().putExtra("_catid", "503").putExtra("_title", "Frozen Nights")
                        .putExtra("category_name", app.getString(R.string.cat_editor_collection)),
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Café au lait")};
        for (Intent intent : grids) {
            NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
            // The URL the grid stored for its last load, under "_cache_url", where "%1s" stands
            // for the page number.
            String loaded = PreferenceManager.getDefaultSharedPreferences(app).getString("_cache_url", "");
            StringBuilder template = new StringBuilder();
            grid.appendTo(template);
            // With page 2 filled in, the stored URL and the template from appendTo must produce
            // the same string, so both build the same request.
            assertEquals(loaded.replace("%1s", "2"), String.format(template.toString(), 2));
        }
    }

    @Test
    public void gridMenuGoesToAPageSortsAndResizes() throws Exception {
        NewThumbListActivity grid = openGrid();
        ThumbGridFragment fragment = fragment(grid);
        shadowOf(grid).clickMenuItem(R.id.action_page);
        // The second page row loads page two, which holds the remaining 14 of the 64 items.
        choose(grid, "_page", 1);
        settle(() -> fragment.items.size() == 14);
        assertEquals(14, fragment.items.size());

        shadowOf(grid).clickMenuItem(R.id.action_sort);
        // The second sort row reloads a full first page of 50, now led by 5001.
        choose(grid, "_sort_by", 1);
        settle(() -> fragment.items.size() == 50);
        assertEquals("most set first", "5001", fragment.items.get(0).getId());

        shadowOf(grid).clickMenuItem(R.id.action_thumbsize);
        // The second size row gives three columns and is also saved as "3" in the default
        // preferences.
        choose(grid, "switch_grid_column", 1);
        assertEquals(3, fragment.gridView.getNumColumns());
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("thumb_size", ""));
    }

    @Test
    public void byDateGridSwitchesRootCategoryInItsDropdown() throws Exception {
        // A by-date grid for one day in the root category "0", with three items on the server.
        Intent intent = new Intent().putExtra("_catid", "0").putExtra("_title", "28 May").putExtra("_pageCnt", "3")
                .putExtra("_date", "20140528").putExtra("_thumb_catid", "by_date");
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        ThumbGridFragment fragment = fragment(grid);
        settle(() -> fragment.items.size() == 3);
        assertEquals(3, fragment.items.size());
        ActionBar bar = grid.getSupportActionBar();
        // The by-date grid shows a dropdown of 7 root categories in the action bar.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(7, bar.getNavigationItemCount());
        // The day has no items in entry 4, so the grid is emptied and the no-records toast is
        // shown.
        bar.setSelectedNavigationItem(4);
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("nothing in Anime that day", app.getString(R.string.toast_no_records), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.items.isEmpty());
        // Going back to entry 1 reloads the day's three items.
        bar.setSelectedNavigationItem(1);
        settle(() -> fragment.items.size() == 3);
        assertEquals(3, fragment.items.size());
    }

    @Test
    public void collectionGridSharesItsLinkAndOpensSettings() throws Exception {
        Intent intent = new Intent().putExtra("_catid", "503").putExtra("_title", "Frozen Nights")
                .putExtra("category_name", app.getString(R.string.cat_editor_collection));
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        settle(() -> fragment(grid).items.size() == 2);
        assertEquals(2, fragment(grid).items.size());
        shadowOf(grid).clickMenuItem(R.id.action_share);
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; its text is the
        // title, a newline, then the collection link with the category id.
        Intent send = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Frozen Nights\nhttp://www.pictures.example/collections/show/503", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(grid).clickMenuItem(R.id.menu_settings);
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(grid).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void gridWithoutNetworkShowsNoRecords() throws Exception {
        // Points the proxy port at port 1 so that every request fails. The finally block restores
        // it even if an assertion fails, so later tests can reach the server again.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            Intent intent = new Intent().putExtra("_catid", "1011").putExtra("_title", "Nature");
            NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
            settle(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.toast_no_records), ShadowToast.getTextOfLatestToast());
            // On failure the toast is shown and no adapter is ever set.
            assertNull(fragment(grid).gridView.getAdapter());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void previewPagesOnAcrossServerPagesAndZooms() throws Exception {
        // Opened on cell 48. The list then grows to 65 once page two has loaded behind it.
        BookmarkPreviewActivity preview = openPreview(openGrid(), 48);
        // The placeholder after the grid's 50 items loads page 2 behind it.
        settle(() -> preview.wallpapers.size() == 65);
        assertEquals(65, preview.wallpapers.size());
        // Two taps on next move from 48 to 50, the first item from page two.
        preview.findViewById(R.id.savednextButton).performClick();
        preview.findViewById(R.id.savednextButton).performClick();
        awaitImage(preview, 50);
        // The title shown must be the cached data's title for the new page's item.
        String title = WallpaperDataManager.getInstance().getCached(preview.wallpapers.get(50).getId()).getTitle();
        assertEquals(title, ((TextView) preview.findViewById(R.id.savedpreview_titleView)).getText().toString());

        // Frames are drawn until the zoom button turns on, because the image view works out its
        // scroll range only while it is drawn.
        settle(() -> frame(preview.getWindow().getDecorView()) && preview.zoomModeButton.isEnabled());
        assertTrue("the 640px preview can zoom on a 320px screen", preview.zoomModeButton.isEnabled());
        preview.zoomModeButton.performClick();
        // The first click zooms in, and the icon changes to the zoom-out drawable; the second
        // click turns it back.
        settle(() -> zoomIcon(preview) == R.drawable.btn_zoomout);
        assertEquals(R.drawable.btn_zoomout, zoomIcon(preview));
        preview.zoomModeButton.performClick();
        settle(() -> zoomIcon(preview) == R.drawable.btn_zoom_in);
        assertTrue(preview.zoomModeButton.isEnabled());

        // A double tap on the image zooms in as the button does.
        ZoomImageView image = preview.imagePager.getCurrentZoomImage();
        frame(preview.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 100 ms apart and each held for 50 ms, make a double tap.
        for (long down : new long[] {t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        settle(() -> zoomIcon(preview) == R.drawable.btn_zoomout);
        assertEquals(R.drawable.btn_zoomout, zoomIcon(preview));
    }

    @Test
    public void previewLoadsTheServerPagesInTurn() throws Exception {
        // Clones the first catalog item 110 times into category 912 with ids 9200 to 9309, giving
        // three server pages: 50, 50 and 10.
        JSONObject lake = server.catalog.items.get(0);
        for (int i = 0; i < 110; i++) {
            server.catalog.items.add(new JSONObject(lake.toString()).put("ItemID", "" + (9200 + i))
                    .put("cat_id", "912").put("date_added", "2013-01-01").put("title", "Dune " + i));
        }
        Intent intent = new Intent().putExtra("_catid", "912").putExtra("_title", "Dunes").putExtra("_pageCnt", "110");
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        settle(() -> fragment(grid).gridView.getAdapter() != null);
        BookmarkPreviewActivity preview = openPreview(grid, 0);
        // Page 49 is the last item of page one; moving there loads page two, bringing the list to
        // 101.
        preview.imagePager.setCurrentItem(49);
        settle(() -> preview.wallpapers.size() == 101);
        // Page 99 ends page two, so page three's ten items are added as well.
        preview.imagePager.setCurrentItem(99);
        settle(() -> preview.wallpapers.size() != 101);
        assertEquals("page 3's ten follow page 2, before the placeholder", 111, preview.wallpapers.size());
    }

    @Test
    public void previewMovedOntoThePlaceholderBeforeItsPageArrives() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        // From here on, tasks are dropped without running, so the page two load started below
        // never completes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // page 2 is still on its way
        preview.imagePager.setCurrentItem(50);
        ShadowLooper.idleMainLooper();
        assertEquals(50, preview.imagePager.getCurrentItem());
        // The pager stays on position 50 while the list holds 51 entries.
        assertEquals(51, preview.wallpapers.size());
    }

    @Test
    public void pagesReleasedWhileTheirImagesLoadTakeNoLateImage() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        // While the loader is paused, three next taps and three back taps each hand over page
        // images. Each tap is followed by one second of looper time, and the pager ends on page 0.
        preview.getImageLoader().setPaused(true);
        for (int id : new int[] {R.id.savednextButton, R.id.savednextButton, R.id.savednextButton,
                R.id.savedprevButton, R.id.savedprevButton, R.id.savedprevButton}) {
            preview.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(0, preview.imagePager.getCurrentItem());
        // Pages 3 to 5 were released while their loads waited; the loads now end and deliver.
        ThreadPoolExecutor loads = ReflectionHelpers.getField(preview.getImageLoader(), "executor");
        preview.getImageLoader().setPaused(false);
        settle(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
        // After the late loads finish, page 0 still shows its own loaded image.
        assertTrue(preview.imagePager.getCurrentZoomImage().isImageLoaded());
    }

    private static int zoomIcon(BookmarkPreviewActivity preview) {
        // Identifies the zoom button's current icon by the resource id its drawable was created
        // from.
        return shadowOf(preview.zoomModeButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void setWallpaperAutomaticallyOrWithAnotherApp() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        String id = preview.wallpapers.get(0).getId();
        shadowOf(preview).clickMenuItem(R.id.action_setwallpaper);
        // Option 0 sets the wallpaper directly. The test waits until the shadow WallpaperManager
        // holds a bitmap, then checks the success toast, the closed waiting dialog and a POST to
        // /item/set of type "1".
        choose(preview, "setwallpaper_option", 0);
        settle(() -> wallpaper() != null);
        assertNotNull(wallpaper());
        assertEquals(app.getString(R.string.note_wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertNull("waiting dialog closed", preview.getSupportFragmentManager().findFragmentByTag("Waiting"));
        assertEquals(id, lastPost("/item/set").get("id"));
        assertEquals("1", lastPost("/item/set").get("type"));

        shadowOf(preview).clickMenuItem(R.id.action_setwallpaper);
        // Option 2 hands the image to another app through a chooser.
        choose(preview, "setwallpaper_option", 2);
        settle(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent attach = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attached file is named "las_" plus the wallpaper id plus ".jpg" and must hold data;
        // this time the POST to /item/set has type "3".
        assertEquals("las_" + id + ".jpg", new File(attach.getData().getPath()).getName());
        assertTrue(new File(attach.getData().getPath()).length() > 0);
        assertEquals("3", lastPost("/item/set").get("type"));
    }

    private Bitmap wallpaper() {
        // Null until a system wallpaper bitmap has been set through the shadow.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** A device whose launcher asks for a wallpaper size (Robolectric's own reports 0). */
    @Implements(WallpaperManager.class)
    public static class LauncherWallpaperManager extends ShadowWallpaperManager {
        /**
         * The size last passed to suggestDesiredDimensions, returned by the two getters below;
         * both are 0 until a size is suggested.
         */
        private int width;
        private int height;

        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return width;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return height;
        }
    }

    @Test
    @Config(shadows = LauncherWallpaperManager.class)
    public void cropSetsTheResizedCrop() throws Exception {
        // Suggested before the preview opens, so the crop sees a 640×470 target.
        WallpaperManager.getInstance(app).suggestDesiredDimensions(640, 470);
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        shadowOf(preview).clickMenuItem(R.id.action_setwallpaper);
        choose(preview, "setwallpaper_option", 1);
        // Option 1 opens the crop dialog.
        AlertDialog crop = (AlertDialog) dialog(preview, "setwallpaper_crop");
        CropImage image = (CropImage) crop.findViewById(R.id.SetWAllpaperCropImage);
        // The crop dialog is drawn until the crop view has worked out its crop rectangle.
        settle(() -> frame(crop.getWindow().getDecorView()) && image.getCropLeftTop() != null);
        crop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> wallpaper() != null);
        Bitmap set = wallpaper();
        // The bitmap that was set must have exactly the suggested size, so the crop was resized to
        // fit it.
        assertEquals(WallpaperManager.getInstance(app).getDesiredMinimumWidth(), set.getWidth());
        assertEquals(WallpaperManager.getInstance(app).getDesiredMinimumHeight(), set.getHeight());
        // The crop is also reported to the server with the wallpaper id.
        assertEquals(preview.wallpapers.get(0).getId(), lastPost("/item/crop").get("id"));
    }

    @Test
    public void downloadWritesTheChosenSizeWithinTheLimit() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        String id = preview.wallpapers.get(0).getId();
        shadowOf(preview).clickMenuItem(R.id.action_download);
        // The size dialog's row is found by its label, not by its position.
        choose(preview, "download_wallpaper", sizeRow(preview, "1024x768"));
        // Downloads are saved as <id>_<width>x<height>.jpg in the activity's download folder.
        File file = new File(preview.downloadDir, id + "_1024x768.jpg");
        settle(file::exists);
        // Decoded with ImageIO so that the pixel size written to disk is checked.
        BufferedImage image = ImageIO.read(file);
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
        // The finished download posts a notification with id 2, titled with the success text.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(app.getString(R.string.note_wallpaper_downloaded_success),
                done.extras.getString(Notification.EXTRA_TITLE));

        // Two downloads still running are all a signed-out user gets; the third asks to sign up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (String size : new String[] {"640x480", "1280x1024", "1024x768"}) {
            shadowOf(preview).clickMenuItem(R.id.action_download);
            choose(preview, "download_wallpaper", sizeRow(preview, size));
        }
        // The third request opens the limitation dialog instead of downloading.
        assertNotNull(dialog(preview, "download_limitation_exceed"));
    }

    /**
     * Returns the first row whose label starts with the size; if none does, it fails with that
     * size as the message.
     */
    private static int sizeRow(BookmarkPreviewActivity preview, String size) {
        ListView rows = ((AlertDialog) dialog(preview, "download_wallpaper")).getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).toString().startsWith(size)) return i;
        }
        throw new AssertionError(size);
    }

    @Test
    public void shareSendsTheWallpaperLink() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 3);
        shadowOf(preview).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the wallpaper link, which carries the item id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "http://www.imagegallery.example/wallpapers/show/" + preview.wallpapers.get(3).getId()));
    }

    /** Signs in as alice through the login dialog. */
    private static void signIn(BookmarkPreviewActivity preview) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The login fragment's view must already be attached; its field and button ids come from
        // IdRes.
        View login = preview.getSupportFragmentManager().findFragmentByTag("Login").getView();
        ((EditText) login.findViewById(IdRes.LoginUsernameEdit)).setText("alice");
        ((EditText) login.findViewById(IdRes.LoginPasswordEdit)).setText("wonderland");
        login.findViewById(IdRes.LoginBtn).performClick();
        // Waits until the preview reports that it is signed in.
        settle(preview::isLoggedIn);
    }

    private boolean bookmarked(String id) {
        // Counts rows for account "1001" and this entry that are marked saved; only exactly one
        // such row counts as bookmarked.
        Cursor c = app.getContentResolver().query(WallpaperDataManager.bookmarkUri, null,
                "account_id=? and entry_id=? and saved=1", new String[] {"1001", id}, null);
        boolean saved = c.getCount() == 1;
        c.close();
        return saved;
    }

    @Test
    public void bookmarkAsksForLoginThenTogglesItsRow() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 1);
        String id = preview.wallpapers.get(1).getId();
        // Signed out, the first like only shows the login dialog and writes no row.
        shadowOf(preview).clickMenuItem(R.id.action_like);
        ShadowLooper.idleMainLooper();
        assertNotNull("signed out: the login dialog", preview.getSupportFragmentManager().findFragmentByTag("Login"));
        assertFalse(bookmarked(id));
        signIn(preview);

        // Once signed in, like saves the row and stores the wallpaper with the item's id as its
        // parent id; a second like unsaves it.
        shadowOf(preview).clickMenuItem(R.id.action_like);
        assertTrue(bookmarked(id));
        assertEquals(preview.wallpapers.get(1).getId(), WallpaperDataManager.getInstance().getWallpaper(id).getParentId());
        shadowOf(preview).clickMenuItem(R.id.action_like);
        assertFalse(bookmarked(id));
    }

    @Test
    public void commentsListAndSendButNotEmptyText() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 2);
        String id = preview.wallpapers.get(2).getId();
        // A comment from another user, dated 120 seconds ago in Unix seconds, is added so the list
        // starts with one entry.
        server.catalog.comments.add(new JSONObject().put("comment_id", "9500").put("ItemID", id).put("user_id", "1002")
                .put("username", "bob").put("comment", "Lovely").put("comment_date_added", String.valueOf(System.currentTimeMillis() / 1000 - 120)));
        // The login dialog is opened directly, since the comment list is reached here as a
        // signed-in user.
        preview.showLoginDialog();
        signIn(preview);
        shadowOf(preview).clickMenuItem(R.id.action_comment);
        ShadowLooper.idleMainLooper();
        CommentFragment comments = (CommentFragment) preview.getSupportFragmentManager().findFragmentByTag("tag_comment");
        settle(() -> comments.commentListView.getCount() == 1);
        assertEquals("Lovely", comments.comments.get(0).getText());

        int stored = server.catalog.comments.size();
        EditText text = (EditText) comments.getView().findViewById(R.id.CommentEditText);
        // Whitespace-only text is not posted, so the server's comment count stays the same.
        text.setText("   ");
        comments.getView().findViewById(R.id.CommentSendBtn).performClick();
        assertEquals("blank text is not sent", stored, server.catalog.comments.size());
        text.setText("Nice one");
        // Real text is posted and appended as the second entry, under the signed-in username.
        comments.getView().findViewById(R.id.CommentSendBtn).performClick();
        settle(() -> comments.commentListView.getCount() == 2);
        assertEquals("Nice one", comments.comments.get(1).getText());
        assertEquals("alice", comments.comments.get(1).getUsername());
    }

    @Test
    public void commentKeepsItsAmpersandPlusAndPercent() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 7);
        preview.showLoginDialog();
        signIn(preview);
        shadowOf(preview).clickMenuItem(R.id.action_comment);
        ShadowLooper.idleMainLooper();
        CommentFragment comments = (CommentFragment) preview.getSupportFragmentManager().findFragmentByTag("tag_comment");
        int before = comments.comments.size();
        EditText text = (EditText) comments.getView().findViewById(R.id.CommentEditText);
        // These characters have special meaning in form encoding, so the posted text must reach
        // the server and come back unchanged.
        text.setText("Tom & Jerry +1 100%");
        comments.getView().findViewById(R.id.CommentSendBtn).performClick();
        settle(() -> comments.commentListView.getCount() == before + 1);
        assertEquals(before + 1, comments.comments.size());
        assertEquals("Tom & Jerry +1 100%", comments.comments.get(before).getText());
    }

    @Test
    public void nextPageTaskIsRemovedOnceItsPageIsIn() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 48);
        // Once page two is in, the list holds 65 and the "load_nextpage" fragment must be gone
        // after the next idle.
        settle(() -> preview.wallpapers.size() == 65);
        ShadowLooper.idleMainLooper();
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("load_nextpage"));
    }

    @Test
    public void cancelledDownloadEndsAsAFailure() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 0);
        String id = preview.wallpapers.get(0).getId();
        // Builds the same 640×480 image URL that the preview would request for this item.
        String url = WallpaperSizes.buildThumbImageUrl(WallpaperDataManager.getInstance().getCached(id), 640, 480, -1);
        ImageDownloadTask2 task = new ImageDownloadTask2(preview, 640, 480, "Lake") {
            @Override
            protected Boolean downloadImage(String... param) {
                // The task cancels itself before the download begins, so it ends through the
                // cancelled path.
                cancel(false); // the user cancels while the image comes in
                return super.downloadImage(param);
            }
        };
        // The parameter array is passed as varargs to execute: URL, width, height, title, id and
        // two trailing values.
        task.execute((Object[]) new String[] {url, "640", "480", "Lake", id, "", null});
        settle(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
        // The cancelled download must release its slot in the counter and delete its partly
        // written file.
        assertEquals(0, BookmarkPreviewActivity.activeDownloads);
        assertFalse("partial file removed", new File(preview.downloadDir, id + "_640x480.jpg").exists());
    }

    @Test
    public void infoShownAgainBuildsItsDialog() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 5);
        shadowOf(preview).clickMenuItem(R.id.action_info);
        AlertDialog shown = (AlertDialog) dialog(preview, "wallpaper_info");
        InfoDialogFragment info = (InfoDialogFragment) preview.getSupportFragmentManager().findFragmentByTag("wallpaper_info");
        // The positive button dismisses the info dialog, and after idling no dialog is found under
        // that tag.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog(preview, "wallpaper_info"));
        // The same fragment instance is shown again and must build a new dialog that contains its
        // WebView.
        info.show(preview.getSupportFragmentManager(), "wallpaper_info");
        assertNotNull(find(dialog(preview, "wallpaper_info").getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void reportPostsItsFields() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 4);
        ThumbItem item = preview.wallpapers.get(4);
        shadowOf(preview).clickMenuItem(R.id.action_report);
        // The second report reason opens an optional text dialog.
        choose(preview, "report_dlg", 1);
        AlertDialog input = (AlertDialog) dialog(preview, "report_content_optional_dlg");
        find(input.getWindow().getDecorView(), EditText.class).setText("Broken link");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> lastPost("/item/report") != null);
        // The report posts the item id, type "1", the typed message and the item's full path as
        // param.
        Map<String, String> report = lastPost("/item/report");
        assertEquals(item.getId(), report.get("id"));
        assertEquals("1", report.get("type"));
        assertEquals("Broken link", report.get("message"));
        assertEquals(item.getFullPath(), report.get("param"));
        ShadowLooper.idleMainLooper();
        // After the POST the success toast is shown.
        assertEquals(app.getString(R.string.text_report_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoLoadsTheWallpaperPage() throws Exception {
        BookmarkPreviewActivity preview = openPreview(openGrid(), 5);
        String id = preview.wallpapers.get(5).getId();
        shadowOf(preview).clickMenuItem(R.id.action_info);
        WebView web = find(dialog(preview, "wallpaper_info").getWindow().getDecorView(), WebView.class);
        // The info dialog's WebView loads the item's info page in web mode.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://cdn.images.example/item/info?id=" + id + "&mode=web", url);
        // Fetching that URL through the stub server returns a page that contains the item's title.
        assertTrue(NetworkUtils.downloadString(url).contains(
                WallpaperDataManager.getInstance().getCached(id).getTitle()));
    }

    @Test
    public void previewOfAMissingImageSaysSo() throws Exception {
        // Adds one item in its own category, 909, whose image the preview then fails to show.
        server.catalog.items.add(new JSONObject("{\"ItemID\":\"9901\",\"title\":\"Lost\",\"date_added\":\"2014-01-01\","
                + "\"entry_hash\":\"0f0f0f\",\"entry_type\":\"normal\",\"entry_width\":1600,\"entry_height\":1200,"
                + "\"entry_filesize\":500,\"entry_path\":\"http://cdn.imagehost.example/uploads/items/9999/\","
                + "\"entry_big_thumbs\":\"1\",\"cat_id\":\"909\"}"));
        Intent intent = new Intent().putExtra("_catid", "909").putExtra("_title", "Lost");
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        settle(() -> fragment(grid).gridView.getAdapter() != null);
        fragment(grid).gridView.performItemClick(null, 0, 0);
        BookmarkPreviewActivity preview = Robolectric.buildActivity(BookmarkPreviewActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().get();
        // The pager's load notice becomes visible when the image cannot be shown.
        View notice = preview.imagePager.findViewById(R.id.ZoomImageLoadTextView);
        settle(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, notice.getVisibility());
        shadowOf(preview).clickMenuItem(R.id.action_setwallpaper);
        // Set wallpaper then opens no option dialog, since there is no image to set.
        assertNull("nothing to set", dialog(preview, "setwallpaper_option"));
    }
}
