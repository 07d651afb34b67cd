/*
 * Robolectric tests that drive WallpaperDataManager's bookmark storage and sync against a stub
 * server, started once per class as a proxy. Before each test, the manager and login singletons
 * are reset and AsyncTasks run inline. As a result, work posted to the main looper finishes when a
 * test idles it. The tests cover provider storage and cleanup, a two-way sync through
 * SyncIntentService, page loading, and the codes syncEntries returns.
 */
package com.solvelin.wpcasa.bookmarkutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.solvelin.lib.login.LoginManager;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.lib.WallpaperMessage;
import com.solvelin.wpcasa.service.SyncIntentService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest {
    /**
     * Shared by every test in the class; startServer creates it and stopServer shuts it down.
     */
    private static StubServer server;
    private Context context;
    private WallpaperDataManager manager;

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
        // Clearing the static singletons makes getOrCreateInstance and getInstance build fresh
        // objects, so state from an earlier test does not leak in.
        ReflectionHelpers.setStaticField(WallpaperDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        // Runs each AsyncTask synchronously on the calling thread, so background work has finished
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        manager = WallpaperDataManager.getOrCreateInstance(context, "0");
    }

    /**
     * Builds the JSON the manager parses, with one child of type android sized 960 by 854; for id
     * "7" the title is "t7", the hash "h7" and the child id "7-1".
     */
    private WallpaperMessage wallpaper(String id, String type) throws Exception {
        JSONObject json = new JSONObject().put("ItemID", id).put("title", "t" + id)
                .put("entry_type", type).put("entry_width", 1600).put("entry_height", 1200)
                .put("entry_path", "http://cdn.imagehost.example/uploads/items/" + id + "/")
                .put("entry_hash", "h" + id).put("child_1_id", id + "-1").put("child_1_type", "android")
                .put("child_1_width", 960).put("child_1_height", 854);
        return manager.parseWallpaper(json);
    }

    @Test
    public void providerStoresWallpapersAndBookmarks() throws Exception {
        manager.saveWallpaper(wallpaper("7", "normal"));
        WallpaperMessage updated = wallpaper("7", "wide");
        updated.setTitle("renamed");
        // The second save uses the same ItemID, so the stored row is replaced rather than
        // duplicated; the cursor below expects exactly one row.
        manager.saveWallpaper(updated);
        WallpaperMessage stored = manager.getWallpaper("7");
        assertEquals("renamed", stored.getTitle());
        assertEquals("wide", stored.getEntryType());
        assertEquals(2, stored.matchIndex("android"));
        assertEquals(854, stored.getChild1Height());
        Cursor c = context.getContentResolver().query(WallpaperDataManager.wallpaperUri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        manager.saveBookmark("1001", "7", 1, "2014-05-01 00:00:00");
        assertTrue(manager.isSaved("1001", "7"));
        assertFalse(manager.isSaved("1002", "7"));
        // Saving again with flag 0 and a later timestamp turns the bookmark off, so isSaved now
        // reports false.
        manager.saveBookmark("1001", "7", 0, "2014-05-02 00:00:00");
        assertFalse(manager.isSaved("1001", "7"));

        // Cleanup drops unsaved bookmarks and the wallpaper rows no bookmark references.
        manager.syncAll();
        // Delivers whatever syncAll posted to the main looper before the provider is queried.
        shadowOf(Looper.getMainLooper()).idle();
        c = context.getContentResolver().query(WallpaperDataManager.bookmarkUri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // The wallpaper is still readable afterward, but cleanup has left its parent id null.
        assertEquals(null, manager.getWallpaper("7").getParentId());
    }

    @Test
    public void syncServiceMergesBothWays() throws Exception {
        // Signed in as alice (1001), as the app's auto login does it.
        LoginManager login = LoginManager.getInstance(context);
        login.login(1, WpcasaApp.getInstance(context).loginUrl, "alice", login.md5("wonderland"));
        // Puts account id 1001 into the same solvelin_cfg preferences where the sync's
        // LastSyncTime is checked below; it matches the user id of the local bookmarks.
        context.getSharedPreferences("solvelin_cfg", 0).edit().putString("account_id", "1001").commit();
        manager.saveWallpaper(wallpaper("1002", "wide"));
        manager.saveBookmark("1001", "1002", 1, "2014-05-01 00:00:00");
        manager.saveWallpaper(wallpaper("1003", "android"));
        manager.saveBookmark("1001", "1003", 0, "2014-05-02 00:00:00");

        // SyncType 2 is handled in the test thread by calling handleIntent directly on the created
        // service.
        Robolectric.buildIntentService(SyncIntentService.class,
                new Intent().putExtra("SyncType", 2)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Wallpaper 1001 exists only on the stub server, so finding it bookmarked with its remote
        // title shows the download side of the merge.
        assertTrue("remote bookmark arrives", manager.isSaved("1001", "1001"));
        assertEquals("Blue lake", manager.getWallpaper("1001").getTitle());
        assertTrue(manager.isSaved("1001", "1002"));
        assertEquals("unbookmarked row cleaned up", null, manager.getWallpaper("1003").getParentId());
        assertNotEquals(null, context.getSharedPreferences("solvelin_cfg", 0).getString("LastSyncTime", null));

        // The server took the local changes: a sync since the last one returns them.
        String changes = NetworkUtils.downloadString(
                "http://api.gallery.example/user/syn_bookmark_get?since=2014-04-30%2000:00:00&Rootcatid=0");
        // The body is passed as the message so a failure shows it; it must contain the bookmarked
        // 1002 and a deletion flag, the latter matching the unsaved 1003.
        assertTrue(changes, changes.contains("\"ItemID\":\"1002\"") && changes.contains("\"Deleted\":\"1\""));
    }

    @Test
    public void bookmarkedListPageLoads() {
        manager.fetchPage(6, 0, "", null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, pageStates maps page 1 to state 1.
        assertEquals("page 1 loaded", 1, manager.pageStates.get(1));
    }

    @Test
    public void syncWithoutSessionReportsLoggedOut() {
        // Ends the stub server's session first, so the same sync endpoint now yields code 4, while
        // an unknown endpoint yields code 2.
        NetworkUtils.downloadString("http://api.photo-site.example/user/logout");
        assertEquals(4, manager.syncEntries("1001",
                "http://api.gallery.example/user/syn_bookmark_get?since=2012-01-01%2000:00:00&Rootcatid=0"));
        assertEquals(2, manager.syncEntries("1001", "http://api.gallery.example/user/no_such_endpoint"));
    }
}
