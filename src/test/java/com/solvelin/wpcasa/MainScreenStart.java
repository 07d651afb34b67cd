/*
 * Runs as a plain Java program: main hands the class to JUnit so the Robolectric runner still
 * builds the Android environment, then exits with 0 on success and 1 on failure. The single test
 * starts a StubServer, makes paused AsyncTasks run inline, launches WpcasaActivity with the
 * launcher intent and drains the main looper. It captures the first-run filter dialog over the
 * activity, confirms it, drains again and captures the category screen. show renders each screen
 * into a PNG, and collect gathers the visible texts depth-first for printing.
 */
package com.solvelin.wpcasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README; not part of the test suite): starts the server replacement, launches
 * WpcasaActivity as the launcher does, confirms the first-run filter dialog, and for each screen
 * writes a PNG under target/ and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

    public static void main(String[] args) {
        // start is not called directly because only the runner sets up Robolectric and the native
        // graphics mode that real drawing needs.
        Result result = JUnitCore.runClasses(MainScreenStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startAsProxy();
        // With tasks running on the calling thread, one idle of the main looper is enough for
        // loaded results to reach the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WpcasaActivity activity = Robolectric.buildActivity(WpcasaActivity.class, launch).setup().get();
        // Drains the messages posted during setup so the dialog fragment exists before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog filter = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("wallpaper_filter")).getDialog();
        show("target/start-1-filter.png", activity, filter);
        // button1 is the platform id of a dialog's positive button; the idle that follows lets the
        // category list replace the dialog.
        filter.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show("target/start-2-categories.png", activity, null);
        server.stop();
    }

    /** Writes the screen (the activity, with the dialog drawn over it) and prints its texts. */
    static void show(String png, WpcasaActivity activity, Dialog dialog) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<String> texts = new ArrayList<String>();
        collect(decor, texts);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims the activity by about half before the dialog is drawn over it.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog: a 320x470 decor and a 280x200 dialog give an offset of (20,
            // 135).
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            // Dialog texts are appended after the activity's, so the printed order follows the
            // drawing order.
            collect(top, texts);
        }
        File file = new File(png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : texts) System.out.println("  " + text);
    }

    static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        // Buttons are TextViews too, so button labels are printed; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so texts come out in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
