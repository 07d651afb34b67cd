package com.solvelin.wpcasa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.lib.login.LoginManager;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;
import com.solvelin.wpcasa.util.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The profile screen as the drawer opens it, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Started afresh for each test and stopped after it.
     */
    private StubServer server;
    private ProfileActivity activity;

    /** The gallery: one picture, with its file path in the _data column (its bytes: registerInputStreamSupplier). */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each test sets it before the
         * pick, and query reads it, so it must not be null by then.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, gets this same single row.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openProfile() throws Exception {
        server = StubServer.startAsProxy();
        // Static singletons can outlive a test; clearing them makes getInstance build new ones
        // from this test's state.
        ReflectionHelpers.setStaticField(WallpaperDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        // AsyncTask work runs at once on the calling thread, so idling the main looper is enough
        // to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        LoginManager login = LoginManager.getInstance(context);
        // The password goes in as its MD5 hash.
        login.login(1, WpcasaApp.getInstance(context).loginUrl, "alice", login.md5("wonderland"));
        // commit writes before returning, so the activity built next reads a signed-in account.
        context.getSharedPreferences("solvelin_cfg", 0).edit().putInt("login_state", 1)
                .putBoolean("is_login", true).putString("account_id", "1001").commit();
        activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().setClassName(context, ProfileActivity.class.getName())).setup().get();
        // Runs what the setup posted to the main thread, such as the profile load's results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void profileInfoAndTabsWithCounts() {
        assertEquals("alice@mail.example", activity.emailText.getText().toString());
        assertEquals("United Kingdom", activity.countryText.getText().toString());
        ProfileFragment fragment = (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("profile");
        assertEquals("alice", ((TextView) fragment.getView().findViewById(R.id.username)).getText().toString());

        // One tab per non-empty list, highest count first, each showing its rows.
        ProfilePagerAdapter tabs = (ProfilePagerAdapter) ((ViewPager) fragment.getView().findViewById(R.id.pager)).getAdapter();
        // A set, because Likes and Uploads both count 2 and their order is not pinned; the next
        // assertion checks only that a (2) tab leads.
        Set<String> titles = new HashSet<String>();
        for (int i = 0; i < tabs.getCount(); i++) titles.add(tabs.getPageTitle(i).toString());
        assertEquals(Set.of("Likes (2)", "Uploads (2)", "Comments (1)", "Crops (1)"), titles);
        assertTrue(tabs.getPageTitle(0).toString().endsWith("(2)"));
        // The first tab's grid holds its 2 rows.
        assertEquals(2, tabs.fragments.get(0).gridView.getAdapter().getCount());
        // The tab strip gives its current title a height, so that it shows.
        View title = ((ViewGroup) fragment.getView().findViewById(R.id.pager_title_strip)).getChildAt(1);
        // The strip's second child holds the current page's title.
        assertEquals(tabs.getPageTitle(0), ((TextView) title).getText());
        assertTrue(title.getHeight() > 0);

        // The "keep my likes private" switch updates the profile.
        activity.secretLikeCheckBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // Read back from the server, which now stores secret_like as 1.
        assertTrue(NetworkUtils.downloadString("http://api.photo-gallery.example/user/get_profile")
                .contains("\"secret_like\":1"));
    }

    @Test
    public void avatarPickCropAndUploadChangesTheAvatar() throws Exception {
        Gallery.picture = new File(activity.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(Gallery.picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Kept to show the upload replaced the URL.
        String before = activity.avatarUrl;

        // The stream gives the same bytes the file holds, and the file's path is readable.
        pickAndCropAvatar(Files.readAllBytes(Gallery.picture.toPath()));

        assertEquals("Avatar updated", ShadowToast.getTextOfLatestToast());
        assertNotEquals(before, activity.avatarUrl);
        assertTrue(NetworkUtils.downloadString("http://api.photo-gallery.example/user/get_profile")
                .contains(activity.avatarUrl.replace("/", "\\/")));
    }

    @Test
    public void avatarWhosePathCannotBeReadIsCroppedUnrotated() throws Exception {
        // The gallery's path names no readable file, so there is no EXIF to read.
        Gallery.picture = new File(activity.getCacheDir(), "unreadable.jpg");
        // The bytes stay in memory; no file is ever written at the gallery's path.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        pickAndCropAvatar(bytes.toByteArray());

        assertEquals("Avatar updated", ShadowToast.getTextOfLatestToast());
    }

    /** Picks the gallery's picture (these bytes), lets the crop view set up and confirms the crop. */
    private void pickAndCropAvatar(byte[] picture) {
        // Registers Gallery under the authority test.gallery, so the picked URI's query reaches
        // it; its bytes come from the supplier below.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Uri picked = Uri.parse("content://test.gallery/images/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(picture));

        // Tapping the avatar starts the pick, whose request is answered here as a picker would.
        activity.avatarView.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();

        AvatarEditDialog dialog = (AvatarEditDialog) activity.getSupportFragmentManager().findFragmentByTag("avatar_edit");
        // The crop view sets up its crop frame over a few drawn frames.
        View decor = dialog.getDialog().getWindow().getDecorView();
        // createBitmap refuses a zero width or height, which the decor has when not laid out; 1
        // keeps the size valid.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Drawing into an offscreen bitmap drives those frames without a screen.
        for (int i = 0; i < 4; i++) decor.draw(new Canvas(screen));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the upload's posted result, including its toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cropScaleFollowsASourceWidthSetAfterSetup() {
        CropImage crop = new CropImage(activity);
        crop.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // Gives the view a 200 x 200 size without a window.
        crop.layout(0, 0, 200, 200);
        crop.setCropMode(2, 1, 1f);
        crop.setCropSize(800, 100, 100);
        // Several computeScroll calls let the setup finish; after that, one call takes up a new
        // size.
        for (int i = 0; i < 4; i++) crop.computeScroll();
        assertEquals(4f, crop.getCropScale(), 0.01f);

        // Doubling the source width from 800 to 1600 doubles the scale from 4 to 8.
        crop.setCropSize(1600, 100, 100);
        crop.computeScroll();
        assertEquals(8f, crop.getCropScale(), 0.01f);
    }

    @Test
    public void profileTasksTakeTheirArgumentsAsExecuted() {
        // Cleared, so the address showing again proves ProfileInfoTask ran.
        activity.emailText.setText("");
        new ProfileInfoTask(activity).execute("http://api.photo-gallery.example/user/get_profile");
        // The URL and the form body "secret_like=1" go in as the task's execute arguments.
        new ProfileFetchTask(activity).execute("http://api.photo-gallery.example/user/update_profile", "secret_like=1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("alice@mail.example", activity.emailText.getText().toString());
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileLeftBeforeItLoadedLoadsOnReturn() {
        // Tasks are dropped, so the second screen sets up without its profile ever loading.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().setClassName(activity, ProfileActivity.class.getName())).setup();
        // Back to running tasks, so only the resume below can load the profile.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ProfileFragment fragment = (ProfileFragment) screen.get().getSupportFragmentManager().findFragmentByTag("profile");
        // The name shows, so resuming started the load again.
        assertEquals("alice", ((TextView) fragment.getView().findViewById(R.id.username)).getText().toString());
    }
}
