/*
 * Robolectric tests of the settings screen. One test goes from the main menu into the preference
 * activity, changes the thumbnail size through the list preference's dialog, and checks that a new
 * thumbnail grid uses the stored value as its column count. The other test fills cache folders on
 * emulated external storage and drives the clear-cache dialog: it covers the empty case, the sized
 * list, unchecking a row and the report. A single StubServer lives for the whole class. The main
 * looper is idled after each UI step so that posted work runs before the assertions read its
 * results.
 */
package com.solvelin.wpcasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any activity is built.
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        // Stopped only after every test in the class has run.
        server.stop();
    }

    @Test
    public void mainMenuOpensSettingsAndTheThumbSizeChangesTheGrid() {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the click.
        WpcasaActivity main = Robolectric.buildActivity(WpcasaActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Settings is started for a result, so the next started activity is read through the
        // for-result queue; the test pins request code 4 as the one the main screen uses.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);

        // Built from the captured intent, because Robolectric records started activities without
        // launching them.
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, started.intent)
                .setup().get();
        ListPreference thumbSize = (ListPreference) settings.findPreference("thumb_size");
        // The stored value before the change is "2", so the later "3" can only come from the click
        // below.
        assertEquals("2", thumbSize.getValue());
        // Clicking position 0 of the preference list opens the first preference, which this test
        // takes to be thumb_size, and shows its choice dialog.
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog choice = (AlertDialog) thumbSize.getDialog();
        // Picks the second entry (position 1); the assertion below expects its value to be "3".
        choice.getListView().performItemClick(null, 1, 1);
        // The list preference dismisses its dialog through a View.post that Robolectric leaves pending.
        choice.dismiss();
        // Runs the posted work so that the preference value is written before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the default shared preferences, which is where the new grid looks for the
        // size.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings).getString("thumb_size", null));

        // A grid intent for category "0", titled "All", with one page; the grid activity reads
        // thumb_size while it is created.
        Intent grid = new Intent().setClassName(main, NewThumbListActivity.class.getName())
                .putExtra("_catid", "0").putExtra("_title", "All").putExtra("_pageCnt", "1");
        NewThumbListActivity thumbs = Robolectric.buildActivity(NewThumbListActivity.class, grid).setup().get();
        // Lets the grid finish the work it posted during creation before its GridView is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored "3" must appear as three columns.
        assertEquals(3, ((GridView) thumbs.findViewById(R.id.thumb_gridview)).getNumColumns());
    }

    /**
     * Creates <external storage>/Android/data/<package>/cache/<folder>/sub/a.jpg with the given
     * number of zero bytes and returns <folder>, not sub. Callers therefore check a file one level
     * down, so clearing a folder must reach into its subfolders.
     */
    private static File fill(MyPreferenceActivity activity, String folder, int bytes) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + "/cache/" + folder + "/sub");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"));
        // Only the file length matters for the size shown in the dialog, so the contents stay
        // zero.
        out.write(new byte[bytes]);
        out.close();
        return dir.getParentFile();
    }

    /**
     * Calls the clear_cache preference's click listener directly instead of tapping the list row,
     * then idles so that the scan and any toast or dialog it produces are in place.
     */
    private static void clickCacheEntry(MyPreferenceActivity activity) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        screen.findPreference("clear_cache").getOnPreferenceClickListener()
                .onPreferenceClick(screen.findPreference("clear_cache"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheDialogClearsTheChosenFolders() throws Exception {
        // AsyncTask work then runs inline on the calling thread, so the cache scan and the
        // clearing finish within each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache code checks for mounted external storage; without this it would not scan the
        // folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();

        // No folder has been filled yet, so the scan finds nothing and only a toast appears.
        clickCacheEntry(activity);
        assertEquals("no cache yet", activity.getString(R.string.text_no_cache), ShadowToast.getTextOfLatestToast());

        // Sizes of 2048, 10 and 4096 bytes let each row label be told apart by the number that
        // follows its opening parenthesis.
        File temp = fill(activity, "temp", 2048);
        File avatar = fill(activity, "avatar", 10);
        File category = fill(activity, "category", 4096);
        clickCacheEntry(activity);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // One row for each non-empty folder: three here.
        assertEquals(3, list.getCount());
        // Only the label prefix is checked, so the unit and rounding of the size text can change
        // without breaking the test.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Temporary thumbnails (2"));
        assertTrue(list.getItemAtPosition(1).toString().startsWith("Avatars (10"));
        assertTrue(list.getItemAtPosition(2).toString().startsWith("Category images (4"));

        // Unchecks the avatars, then clears.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The positive button clears the folders that are still checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the clearing and the report dialog it posts.
        shadowOf(Looper.getMainLooper()).idle();

        // The temp and category files are deleted and the avatar file is kept, which shows that
        // only checked rows are cleared.
        assertFalse(new File(temp, "sub/a.jpg").exists());
        assertTrue(new File(avatar, "sub/a.jpg").exists());
        assertFalse(new File(category, "sub/a.jpg").exists());
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The report text must equal the resource formatted with (2, 2); two of the three folders
        // were cleared here.
        assertEquals(activity.getString(R.string.text_cache_cleared, 2, 2),
                shadowOf(report).getMessage().toString());

        // A new scan starts with fresh sizes and checks: only the avatars remain.
        clickCacheEntry(activity);
        ListView again = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Only the avatar folder still has data, so the new scan lists one row, and that row
        // starts checked again.
        assertEquals(1, again.getCount());
        assertTrue(again.isItemChecked(0));
    }
}
