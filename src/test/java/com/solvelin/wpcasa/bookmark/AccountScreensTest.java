/*
 * Robolectric tests of the signed-in account screens: the drawer links, my bookmarks, my uploads
 * with multi-select delete, my downloads, the comment lists and the crop grid. Before each test a
 * new StubServer is started and the WallpaperDataManager and LoginManager singletons are cleared
 * through reflection, so nothing carries over between tests. AsyncTasks are made to run inline,
 * the test account is logged in through LoginManager, and the login flags are committed to the
 * "solvelin_cfg" preferences. The helpers open an activity and idle the looper, read ThumbItem ids
 * from an adapter, find the "thumb_grid" fragment and click drawer rows. The server is stopped
 * after each test.
 */
package com.solvelin.wpcasa.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.lib.login.LoginManager;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaActivity;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.comment.CommentActivity;
import com.solvelin.wpcasa.download.MyDownloadActivity;
import com.solvelin.wpcasa.imagecrop.CropGridActivity;
import com.solvelin.wpcasa.profile.ProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** My bookmarks, my uploads, my downloads, the comment lists and the crop grid, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * One server per test, not one per class, so server-side catalog changes such as deleted
     * uploads do not reach later tests.
     */
    private StubServer server;
    private Context context;

    @Before
    public void signIn() throws Exception {
        server = StubServer.startAsProxy();
        // Clearing the static instance fields makes the next getInstance build a new manager bound
        // to this test's application; otherwise a manager from an earlier test, with its old data,
        // would be reused.
        ReflectionHelpers.setStaticField(WallpaperDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        // Must run before anything starts an AsyncTask, so the login and every screen load finish
        // synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        LoginManager login = LoginManager.getInstance(context);
        // The password is passed as its md5 hash, through the same login manager the app uses.
        login.login(1, WpcasaApp.getInstance(context).loginUrl, "alice", login.md5("wonderland"));
        // commit() writes synchronously, so activities created next already see the account as
        // logged in with account id "1001".
        context.getSharedPreferences("solvelin_cfg", 0).edit().putInt("login_state", 1)
                .putBoolean("is_login", true).putString("account_id", "1001").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets the target class on the given intent, which the caller's intent object therefore
     * carries afterwards. It runs setup() and then idles the main looper, so the loads posted
     * during creation finish before the activity is returned.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClassName(RuntimeEnvironment.getApplication(),
                screen.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> ids(Adapter adapter) {
        List<String> ids = new ArrayList<String>();
        // A null adapter gives an empty list. Every item is cast to ThumbItem, so an adapter
        // holding other types fails here with a cast error.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) ids.add(((ThumbItem) adapter.getItem(i)).getId());
        return ids;
    }

    private static ThumbGridFragment grid(FragmentActivity activity) {
        // Null when no fragment is attached under the "thumb_grid" tag.
        return (ThumbGridFragment) activity.getSupportFragmentManager().findFragmentByTag("thumb_grid");
    }

    /** Clicks a drawer row: 0 profile (or log in), 1 my uploads, 2 my bookmarks, 3 my downloads, 4 my comments. */
    private static void drawer(WpcasaActivity activity, int row) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensTheAccountScreensOnlyWhenLoggedIn() {
        WpcasaActivity main = Robolectric.buildActivity(WpcasaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Class<?>[] screens = {ProfileActivity.class, UploadWallpaperActivity.class, BookmarkWallpaperActivity.class,
                MyDownloadActivity.class, CommentActivity.class};
        // Each row in turn must start its screen. getNextStartedActivity removes the intent it
        // returns, so each iteration sees only the intent its own click started.
        for (int row = 0; row < screens.length; row++) {
            drawer(main, row);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[row].getName(), started.getComponent().getClassName());
        }
        // Row 4 again, this time to check the extra: the comments screen is opened with
        // selected_grid_cat 3, and 0 would mean the extra was missing.
        drawer(main, 4);
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("selected_grid_cat", 0));

        // Once signed out, an account row starts no activity and shows the "Login" dialog fragment
        // instead.
        main.setLoggedIn(false);
        drawer(main, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull("the login dialog", main.getSupportFragmentManager().findFragmentByTag("Login"));
    }

    @Test
    public void myBookmarksShowSavedRowsAndReloadAfterUnbookmark() throws Exception {
        WallpaperDataManager manager = WallpaperDataManager.getOrCreateInstance(context, "0");
        for (String id : new String[] {"1001", "1002"}) {
            // The catalog items are parsed and stored first, so the bookmark rows have wallpaper
            // data to show.
            manager.saveWallpaper(manager.parseWallpaper(server.catalog.item(id)));
        }
        // Arguments are the account id, the entry id, the saved flag and the date. Account 1001
        // saves 1001 and then 1002, while the row for account 1002 must not appear in this
        // account's grid.
        manager.saveBookmark("1001", "1001", 1, "2014-05-01 00:00:00");
        manager.saveBookmark("1001", "1002", 1, "2014-05-02 00:00:00");
        manager.saveBookmark("1002", "1003", 1, "2014-05-02 00:00:00");

        BookmarkWallpaperActivity activity = open(BookmarkWallpaperActivity.class, new Intent());
        GridView gridView = grid(activity).gridView;
        // The later bookmark comes first: 1002, dated one day after 1001.
        assertEquals(List.of("1002", "1001"), ids(gridView.getAdapter()));

        // Opening one in the preview, unbookmarking it there and coming back reloads the grid.
        gridView.performItemClick(null, 0, 0);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BookmarkPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Marks the bookmark as unsaved in the data manager, standing in for what the preview
        // itself would write.
        manager.saveBookmark("1001", "1002", 0, "2014-05-03 00:00:00");
        // The reload is triggered by the do_unbookmark extra even though the result code is
        // RESULT_CANCELED.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_CANCELED, new Intent().putExtra("do_unbookmark", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Only 1001 is left after the reload.
        assertEquals(List.of("1001"), ids(grid(activity).gridView.getAdapter()));
    }

    @Test
    public void myUploadsSelectTwoAndDeleteThem() throws Exception {
        UploadWallpaperActivity activity = open(UploadWallpaperActivity.class, new Intent());
        ThumbGridFragment fragment = grid(activity);
        // The stub server returns this account's two uploads in this order.
        assertEquals(List.of("2002", "2001"), ids(fragment.gridView.getAdapter()));

        // The thumbnail size menu: small thumbnails give three columns and are kept.
        shadowOf(activity).clickMenuItem(R.id.action_thumbsize);
        // Picks the second entry of the thumbnail size dialog; the activity keeps it as "3" in its
        // default preferences and shows its label as the menu item title.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Small thumbnails", activity.thumbSizeItem.getTitle().toString());
        assertEquals("3", activity.defaultPrefs.getString("thumb_size", null));

        // A long press starts the action mode, a tap adds the second.
        fragment.gridView.getOnItemLongClickListener().onItemLongClick(fragment.gridView, null, 0, 0);
        assertNotNull(activity.actionMode);
        fragment.gridView.performItemClick(null, 1, 1);
        assertEquals(2, fragment.selectedItems.size());

        // Delete sends both selected ids to the server, which removes them from its catalog, and
        // the grid then reloads page 1.
        activity.actionMode.getMenu().performIdentifierAction(R.id.popup_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.catalog.item("2001"));
        assertNull(server.catalog.item("2002"));
        assertEquals(true, ShadowToast.showedToast("Deleted"));
        // After the reload the account has no uploads left, so the grid holds no items and
        // multi-select is off.
        assertEquals("the grid reloaded page 1", 0, fragment.items.size());
        assertFalse(fragment.multiSelect);
    }

    @Test
    public void uploadsSelectAllCancelAndARefusedDelete() {
        UploadWallpaperActivity activity = open(UploadWallpaperActivity.class, new Intent());
        ThumbGridFragment fragment = grid(activity);
        // The same long press starts the action mode that the menu actions below are sent to.
        fragment.gridView.getOnItemLongClickListener().onItemLongClick(fragment.gridView, null, 0, 0);
        activity.actionMode.getMenu().performIdentifierAction(R.id.action_context_selectall, 0);
        assertEquals(2, fragment.selectedItems.size());
        // Cancel empties the selection but keeps the action mode open, which the next select-all
        // relies on.
        activity.actionMode.getMenu().performIdentifierAction(R.id.popup_cancel, 0);
        assertEquals(0, fragment.selectedItems.size());

        // With the session gone the server refuses: nothing is deleted.
        activity.actionMode.getMenu().performIdentifierAction(R.id.action_context_selectall, 0);
        // Ends the server-side session while the app still believes it is signed in, so the delete
        // request is refused.
        NetworkUtils.downloadString("http://api.photo-site.example/user/logout");
        activity.actionMode.getMenu().performIdentifierAction(R.id.popup_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete failed", ShadowToast.getTextOfLatestToast());
        // After the failure both uploads are still in the grid and on the server.
        assertEquals(List.of("2002", "2001"), ids(fragment.gridView.getAdapter()));
        assertNotNull(server.catalog.item("2001"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start draws, decoding the files' thumbnails
    public void myDownloadsListTheDownloadFolderNewestFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app lists this folder under external storage; the storage must be mounted before the
        // path is used.
        File dir = new File(Environment.getExternalStorageDirectory(), "Wpcasa/download");
        dir.mkdirs();
        String[] names = {"1001_960x854.jpg", "1002_1920x1200.jpg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            FileOutputStream out = new FileOutputStream(file);
            // Real JPEG data, so that the thumbnails can be decoded while the screen draws.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // Each later file is modified one second after the one before it, so the second name
            // is the newest and must come first.
            file.setLastModified(1400000000000L + i * 1000);
        }
        // As the download notification opens it.
        MyDownloadActivity activity = open(MyDownloadActivity.class, new Intent());
        GridView gridView = (GridView) activity.findViewById(R.id.download_gridview);
        assertEquals(2, gridView.getAdapter().getCount());
        // The adapter holds File objects, and the newest one is at position 0.
        assertEquals(names[1], ((File) gridView.getAdapter().getItem(0)).getName());

        gridView.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // A tap hands the file to another app with ACTION_VIEW; the file name is the last segment
        // of its data URI.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(names[1], view.getData().getLastPathSegment());
    }

    @Test
    public void commentListsPerType() throws Exception {
        // Each comment type is paired by index with the item ids the stub server returns for it; a
        // separate CommentActivity is opened for every type.
        int[] types = {3, 4, 5, 6, 8};
        Object[] expected = {List.of("2003"), List.of("2003", "1001"), List.of("2004", "2003", "2002", "2001"),
                List.of("1003", "1001"), List.of("2004")};
        for (int i = 0; i < types.length; i++) {
            CommentActivity activity = open(CommentActivity.class, new Intent().putExtra("selected_grid_cat", types[i]));
            // The list is read from the "comment_grid" fragment's profile_gridview, and the type
            // in the message shows which case failed.
            View grid = activity.getSupportFragmentManager().findFragmentByTag("comment_grid").getView();
            assertEquals("type " + types[i], expected[i],
                    ids(((AdapterView<?>) grid.findViewById(R.id.profile_gridview)).getAdapter()));
        }
    }

    @Test
    public void cropGridShowsTheWallpapersThatNeedACrop() {
        CropGridActivity activity = open(CropGridActivity.class, new Intent());
        // Of the catalog, only item 2003 is listed as needing a crop.
        assertEquals(List.of("2003"), ids(grid(activity).gridView.getAdapter()));
    }
}
