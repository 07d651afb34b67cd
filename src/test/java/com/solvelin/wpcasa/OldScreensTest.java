/*
 * Tests CatListActivity, ThumbListActivity and PreviewActivity, each started by an explicit
 * intent, against one StubServer per class. setUp clears the WallpaperDataManager singleton and
 * makes AsyncTasks run inline. These screens' results are awaited with settle, which sleeps and
 * idles the main looper until a condition holds, so work finishing on other threads also gets
 * through. find picks an ordinary category row with or without children instead of relying on
 * fixed positions, and preview builds a PreviewActivity on a chosen page and waits until it is
 * ready.
 */
package com.solvelin.wpcasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.lib.CatMessage;
import com.solvelin.wpcasa.lib.ThumbListDownloader;
import com.solvelin.wpcasa.lib.WallpaperMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The other-version screens, each started by its explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * The first page of 15 items for category 0, ordered by downloads; the preview tests start
     * from it or from its page=2 copy.
     */
    private static final String PAGE_1 = "http://cdn.pictures.example/grid?page=1&cat=0&order_by=download&exclude_cat_ids=&per_page=15";
    private static StubServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(WallpaperDataManager.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 1200 times 25 ms, about 30 seconds, idling after each sleep so posted results
     * get delivered; a last idle and check fail with "timed out".
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Skips selected, starred, by-date, by-colour and by-search rows and rows without child names;
     * withChildren=true takes the first row whose child names are non-empty, false the first with
     * empty ones.
     */
    private static int find(ListView list, boolean withChildren) {
        for (int i = 0; i < list.getCount(); i++) {
            CatMessage row = (CatMessage) list.getItemAtPosition(i);
            String children = row.getChildNames();
            if (!row.isSelected() && !row.isStarred() && !row.isByDate() && !row.isByColor() && !row.isBySearch()
                    && children != null && children.isEmpty() != withChildren) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void treeDrillsDownAndOpensGrid() throws Exception {
        CatListActivity activity = Robolectric.buildActivity(CatListActivity.class,
                new Intent(context, CatListActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.catlist);
        // Waits for more than five rows so that loaded categories, not just a few fixed rows, are
        // present.
        settle(() -> list.getCount() > 5);
        assertEquals(context.getString(R.string.cat_all_popular), ((CatMessage) list.getItemAtPosition(0)).getTitle());
        // A positive height shows the layout gave the list room above the ad bar.
        assertTrue("the list has room for its rows above the ad bar", list.getHeight() > 0);

        int parent = find(list, true);
        CatMessage parentRow = (CatMessage) list.getItemAtPosition(parent);
        list.performItemClick(null, parent, 0);
        // Drilling in moves to level 2, where the first row repeats the parent's title.
        settle(() -> activity.navLevel == 2 && list.getCount() > 1);
        assertEquals(parentRow.getTitle(), ((CatMessage) list.getItemAtPosition(0)).getTitle());

        int child = find(list, false);
        CatMessage childRow = (CatMessage) list.getItemAtPosition(child);
        list.performItemClick(null, child, 0);
        // A row without children opens ThumbListActivity with both the child's and the parent's
        // ids.
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThumbListActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(childRow.getMessageId(), grid.getStringExtra("cat_id_selected"));
        assertEquals(parentRow.getMessageId(), grid.getStringExtra("cat_id_parent_selected"));

        // Back returns to level 1, whose first row is again the all-popular entry.
        activity.onBackPressed();
        settle(() -> activity.navLevel == 1);
        assertEquals(context.getString(R.string.cat_all_popular), ((CatMessage) list.getItemAtPosition(0)).getTitle());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals(context.getString(R.string.app_about_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(context.getString(R.string.menu_reg_login), ((CatMessage) drawer.getItemAtPosition(0)).getTitle());
        // Drawer item 0 is registration and login, which adds the Login fragment.
        drawer.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Login"));
    }

    @Test
    public void languageChangedInSettingsReloadsTheTree() throws Exception {
        CatListActivity activity = Robolectric.buildActivity(CatListActivity.class,
                new Intent(context, CatListActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.catlist);
        settle(() -> list.getCount() > 5);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Simulates the settings screen returning with the locale-changed flag; the activity shows
        // a toast and loads the tree again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK,
                new Intent().putExtra("KEY_MSG_CHANGE_UI_LOCALE", true));
        assertEquals(context.getString(R.string.note_resetting_language), ShadowToast.getTextOfLatestToast());
        // Waits until the list has an adapter and rows again after the reload.
        settle(() -> list.getAdapter() != null && list.getCount() > 5);
    }

    @Test
    public void gridPagesAndOpensPreview() throws Exception {
        Intent intent = new Intent(context, ThumbListActivity.class).putExtra("cat_id_selected", "0")
                .putExtra("cat_name_selected", "All").putExtra("cat_counter_selected", 100)
                .putExtra("cat_sort_mode", 2);
        ThumbListActivity activity = Robolectric.buildActivity(ThumbListActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        settle(() -> grid.getCount() > 0);
        // The first page fills exactly pageSize cells.
        assertEquals(activity.pageSize, grid.getCount());
        String first = ((WallpaperMessage) grid.getItemAtPosition(0)).getParentId();

        shadowOf(activity).clickMenuItem(R.id.action_page);
        AlertDialog pages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the page dialog is page 2; once it loads, the menu reads "P.2" and the first
        // item differs.
        shadowOf(pages).clickOnItem(1);
        settle(() -> grid.getCount() > 0 && activity.loadedPage == 2);
        assertEquals("P.2", activity.pageMenuItem.getTitle().toString());
        assertNotEquals(first, ((WallpaperMessage) grid.getItemAtPosition(0)).getParentId());

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // Sort item 0 is the recent order, which reloads from page 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle(() -> grid.getCount() > 0 && activity.loadedPage == 1);
        assertEquals(context.getString(R.string.recent_button), activity.sortMenuItem.getTitle().toString());

        // The click gets a real cell view from the adapter rather than null.
        View thumb = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(thumb, 0, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives page cursor 1 and the feed path of the recent order.
        assertEquals(1, preview.getIntExtra("KEY_MSG_PAGE_CURSOR", 0));
        assertTrue(preview.getStringExtra("KEY_MSG_RSS_PATH").contains("page=1&cat=0&order_by=recent"));
    }

    @Test
    public void previewSetsWallpaperAndDownloadsSize() throws Exception {
        Intent intent = new Intent(context, PreviewActivity.class).putExtra("KEY_MSG_POSITION", 0)
                .putExtra("KEY_MSG_OBJECT", new ThumbListDownloader()).putExtra("KEY_MSG_RSS_PATH", PAGE_1)
                .putExtra("KEY_MSG_CAT_ID", "0").putExtra("KEY_MSG_SORT_BY_MODE", 2)
                .putExtra("KEY_MSG_TOTAL_PAGE", 2);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Waits until the bitmap is shown and the set and flag buttons are usable.
        settle(() -> activity.previewBitmap != null && activity.setWallpaperButton.isShown()
                && activity.flagButton.isEnabled());

        activity.setWallpaperButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the OK button's message runs: the button goes off while the set runs
        // The set button enabled again means setting the wallpaper has finished.
        settle(() -> activity.setWallpaperButton.isEnabled());
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(context.getString(R.string.note_wallpaper_set_success), ShadowToast.getTextOfLatestToast());

        activity.downloadButton.performClick();
        AlertDialog sizes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String label = sizes.getListView().getItemAtPosition(0).toString();
        shadowOf(sizes).clickOnItem(0);
        settle(() -> !activity.activeDownloads.isEmpty());
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // activeDownloads is keyed by the DownloadManager id of each request.
        long id = (Long) activity.activeDownloads.keySet().iterator().next();
        // Keeps the leading WxH of the size label, e.g. "1920x1200 ..." gives "1920x1200"; (?s)
        // lets .* span line breaks.
        String size = label.replaceAll("^(\\d+x\\d+)(?s).*", "$1");
        assertTrue(shadowOf(shadowOf(downloads).getRequest(id)).getDestination().toString()
                .endsWith(activity.wallpaperId + "_" + size + ".jpg"));
    }

    @Test
    public void gridShowsANewSearchSentWhileOnTop() throws Exception {
        Intent intent = new Intent(context, ThumbListActivity.class).putExtra("cat_id_selected", "0")
                .putExtra("cat_name_selected", "All").putExtra("cat_counter_selected", 100);
        ActivityController<ThumbListActivity> controller = Robolectric.buildActivity(ThumbListActivity.class, intent).setup();
        ThumbListActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        settle(() -> grid.getCount() > 0);
        // Delivers a search while the grid is on top; the title becomes a space plus the quoted
        // query, and every item's title contains the query in any case.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lake"));
        settle(() -> grid.getCount() > 0);
        assertEquals(" \"Lake\"", activity.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < grid.getCount(); i++) {
            assertTrue(((WallpaperMessage) grid.getItemAtPosition(i)).getTitle().toLowerCase().contains("lake"));
        }
    }

    /**
     * Opens a preview at a position of the page given by path and cursor, with 3 pages in total,
     * and waits until the previous button is enabled.
     */
    private PreviewActivity preview(int position, String rssPath, int pageCursor) throws InterruptedException {
        Intent intent = new Intent(context, PreviewActivity.class).putExtra("KEY_MSG_POSITION", position)
                .putExtra("KEY_MSG_OBJECT", new ThumbListDownloader()).putExtra("KEY_MSG_RSS_PATH", rssPath)
                .putExtra("KEY_MSG_PAGE_CURSOR", pageCursor).putExtra("KEY_MSG_CAT_ID", "0")
                .putExtra("KEY_MSG_SORT_BY_MODE", 2).putExtra("KEY_MSG_TOTAL_PAGE", 3);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        settle(() -> activity.previewBitmap != null && activity.prevButton.isEnabled());
        return activity;
    }

    @Test
    public void previewBackFromAPageStartShowsThePreviousPage() throws Exception {
        // With 15 items per page, position 15 on page 2 is that page's first item.
        PreviewActivity activity = preview(15, PAGE_1.replace("page=1", "page=2"), 2);
        java.util.List page2 = activity.messages;
        activity.prevButton.performClick();
        // Waits for a new messages list, which means page 1 has loaded.
        settle(() -> activity.messages != page2 && activity.prevButton.isEnabled());
        // Going back from a page start lands on index 14, the last item of page 1.
        assertEquals(((WallpaperMessage) activity.messages.get(14)).getParentId(), activity.wallpaperId);
    }

    @Test
    public void previewSaysSoOfAnUnknownDownload() throws Exception {
        PreviewActivity activity = preview(0, PAGE_1, 1);
        // Id 4711 was never started by this activity, so the completion broadcast gives a toast
        // and leaves the download button enabled.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 4711L));
        ShadowLooper.idleMainLooper();
        assertEquals("Download not found!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.downloadButton.isEnabled());
    }
}
