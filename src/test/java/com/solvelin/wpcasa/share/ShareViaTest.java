/*
 * Drives the photo-sharing flow under Robolectric against one stub server shared by the whole
 * class. There are three tests: a logged-out share that signs in through the Login fragment and
 * then uploads; a share refused for its image size; and the main menu's gallery pick, which must
 * reach the same upload form. Each test makes its own temporary JPEG and launches an activity with
 * it. It then alternates UI actions with settle, which polls a condition while running the main
 * looper, and with fragment, which looks up dialog fragments by tag.
 */
package com.solvelin.wpcasa.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.solvelin.lib.login.LoginManager;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.resources.IdRes;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaActivity;
import com.solvelin.wpcasa.uploadimg.UploadTask;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareViaTest {
    private static StubServer server;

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
        // Clearing these static singletons makes each test start as a fresh process would, so a
        // login or upload from an earlier test cannot carry over.
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UploadTask.class, "instance", null);
        // Background work of paused AsyncTasks then runs directly on the thread that executes the
        // task; their results still reach the main looper, which settle and fragment idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Polls done up to 1200 times, sleeping 25 ms and running pending main-looper work each round,
     * about 30 seconds in all. On timeout it returns quietly and leaves the failure to the
     * caller's assertions.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // One last idle runs whatever the step that made done true posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A photo of the test's own. */
    private static Uri photo(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        // A new temp file on each call, so no two shares use the same photo.
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", photo);
        return Uri.fromFile(photo);
    }

    /** Another app shares the photo. */
    private static ShareVia share(int width, int height) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo(width, height));
        // setup() takes the activity through create, start and resume, so it has already been
        // given the shared photo when this returns.
        return Robolectric.buildActivity(ShareVia.class, intent).setup().get();
    }

    private static void signedIn(String name, String password) {
        // Stores the preferences of a signed-in member, with the password kept as LoginManager's
        // md5 of it.
        RuntimeEnvironment.getApplication().getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE).edit()
                .putInt("login_state", 1).putString("account_name", name)
                .putString("password", LoginManager.getInstance(RuntimeEnvironment.getApplication()).md5(password))
                .commit();
    }

    private static DialogFragment fragment(FragmentActivity activity, String tag) {
        // Fragment transactions are committed through the main looper, so a fragment just shown is
        // found only after this idle; an unknown tag gives null.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void loggedOutShareAsksForLoginThenUploadsWithTitle() throws Exception {
        ShareVia activity = share(800, 600);
        assertNull(fragment(activity, "upload_fragment"));
        View login = fragment(activity, "Login").getView();
        ((EditText) login.findViewById(IdRes.LoginUsernameEdit)).setText("alice");
        ((EditText) login.findViewById(IdRes.LoginPasswordEdit)).setText("wonderland");
        login.findViewById(IdRes.LoginBtn).performClick();
        // Signing in goes through the stub server, so the upload form appears only after that
        // answer is handled.
        settle(() -> fragment(activity, "upload_fragment") != null);

        Dialog form = fragment(activity, "upload_fragment").getDialog();
        // Catalog size before the upload, so the new item is the one at this index.
        int items = server.catalog.items.size();
        ((EditText) form.findViewById(R.id.share_form_et_title)).setText("A");
        form.findViewById(R.id.share_form_btn_upload).performClick();
        // A one-letter title is refused with a toast, and the form stays open.
        assertEquals(activity.getString(R.string.dialog_upload_submit_toast_req_title), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        ((EditText) form.findViewById(R.id.share_form_et_title)).setText("Evening sky");
        ((EditText) form.findViewById(R.id.share_form_et_desc)).setText("From the hill");
        form.findViewById(R.id.share_form_btn_upload).performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        settle(() -> shadowOf(notifications).getNotification(2) != null);

        assertEquals(items + 1, server.catalog.items.size());
        JSONObject upload = server.catalog.items.get(items);
        assertEquals("Evening sky", upload.getString("title"));
        assertEquals("From the hill", upload.getString("desc"));
        // 1001 is the id under which the upload is stored for alice; 800 is the width passed to
        // share(800, 600).
        assertEquals("1001", upload.getString("user_id"));
        assertEquals(800, upload.getInt("entry_width"));
        // The upload must also show in the server's list for the signed-in member, not only in the
        // catalog.
        assertTrue("in the member's uploads", NetworkUtils.downloadString(
                "http://api.gallery.example/user/get_item?page=1&Rootcatid=0").contains("\"Evening sky\""));
        Notification done = shadowOf(notifications).getNotification(2);
        assertEquals(activity.getString(R.string.notify_finished),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(done.contentIntent);
        // Once finished, the upload task's singleton is cleared and the share activity closes
        // itself.
        assertNull(UploadTask.getInstance());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooSmallImageIsRefused() throws Exception {
        signedIn("bob", "builder");
        ShareVia activity = share(500, 800);
        settle(activity::isFinishing);

        // The 500 by 800 photo is refused with this toast before any upload form, while the 800 by
        // 600 one in the first test is accepted.
        assertEquals(activity.getString(R.string.notify_toast_image_size_too_small), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, "upload_fragment"));
    }

    @Test
    public void mainMenuGalleryPathEndsInTheUploadDialog() throws Exception {
        signedIn("alice", "wonderland");
        WpcasaActivity main = Robolectric.buildActivity(WpcasaActivity.class).setup().get();
        // The stored login is confirmed asynchronously, so the menu is used only once isLoggedIn
        // holds.
        settle(main::isLoggedIn);
        shadowOf(main).clickMenuItem(R.id.action_upload);
        AlertDialog takeOrSelect = (AlertDialog) fragment(main, "upload_image").getDialog();
        takeOrSelect.getListView().performItemClick(null, 1, 1);

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the photo back as the pick result, which must lead straight to the upload form.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo(800, 600)));
        Dialog form = fragment(main, "upload_fragment").getDialog();
        assertTrue(form.isShowing());
        assertNotNull(form.findViewById(R.id.share_form_et_title));
    }
}
