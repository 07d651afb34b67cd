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
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvelin.lib.login.LoginManager;
import com.solvelin.stubserver.GridEndpoints;
import com.solvelin.stubserver.StubServer;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** The thumbnail grid and the preview with each item of its menu, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class GridPreviewTest {
    private static StubServer server;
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
        BookmarkPreviewActivity.activeDownloads = 0;
        GridEndpoints.posts.clear();
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The grid of category 101 (60 wallpapers), opened as CategoryListFragment opens a category. */
    private NewThumbListActivity openGrid() throws InterruptedException {
        Intent intent = new Intent().putExtra("_catid", "101").putExtra("_title", "Nature").putExtra("_pageCnt", "60");
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, intent).setup().get();
        settle(() -> fragment(grid).gridView.getAdapter() != null);
        return grid;
    }

    private static ThumbGridFragment fragment(FragmentActivity activity) {
        return (ThumbGridFragment) activity.getSupportFragmentManager().findFragmentByTag("thumb_grid");
    }

    /** Taps a grid cell and starts the preview the grid asks for, with its image shown. */
    private BookmarkPreviewActivity openPreview(NewThumbListActivity grid, int position) throws InterruptedException {
        fragment(grid).gridView.performItemClick(null, position, position);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(BookmarkPreviewActivity.class.getName(), intent.getComponent().getClassName());
        BookmarkPreviewActivity preview = Robolectric.buildActivity(BookmarkPreviewActivity.class, intent).setup().get();
        settle(() -> preview.imagePager.getCurrentZoomImage() != null
                && preview.imagePager.getCurrentZoomImage().isImageLoaded());
        return preview;
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static void choose(FragmentActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag)).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    private static Map<String, String> lastPost(String path) {
        for (int i = GridEndpoints.posts.size() - 1; i >= 0; i--) {
            if (GridEndpoints.posts.get(i).get("path").equals(path)) return GridEndpoints.posts.get(i);
        }
        return null;
    }

    @Test
    public void gridPagesIntoPageTwoAndOpensThePreview() throws Exception {
        NewThumbListActivity grid = openGrid();
        ThumbGridFragment fragment = fragment(grid);
        assertEquals(50, fragment.gridView.getAdapter().getCount());
        fragment.gridView.setSelection(48);
        settle(() -> fragment.gridView.getAdapter().getCount() == 60);
        assertEquals(60, fragment.gridView.getAdapter().getCount());

        BookmarkPreviewActivity preview = openPreview(grid, 55);
        assertEquals(fragment.items.get(55).getId(), preview.wallpapers.get(55).getId());
        assertEquals("Nature", grid.getSupportActionBar().getTitle());
    }
}
