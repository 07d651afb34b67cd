/*
 * Runs ImageLoader under Robolectric against a stub server started as a proxy, so requests for the
 * image host are answered locally. One test checks that a paused loader holds off, that the
 * 240x180 icon is decoded down by halving, written once to the disk cache and then handed out
 * again from memory. The other checks that a missing image reaches the error listener with its URL
 * and leaves the view empty.
 */
package com.solvelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.exception.PreviewException;
import com.solvelin.wpcasa.exception.ThumbDownloadException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String ICON = "http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/7.jpg";
    private static StubServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private PreviewException error;
    private String errorUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Set up as CategoryListFragment does; the served icon is 240x180. */
    private ImageLoader categoryLoader(int size) {
        ImageLoader loader = new ImageLoader(context, size, size);
        loader.setFadeIn(false);
        loader.setLoadMode(2);
        // The listener only records the last error and its URL; the missing-image test polls error
        // to know the load has ended.
        loader.setListener((e, url) -> { error = e; errorUrl = url; });
        ImageCacheConfig config = new ImageCacheConfig("category", 5227520);
        // A third of the memory class in bytes, multiplied before the integer division: with a
        // class of 64 this is 64 * 1048576 / 3 = 22,369,621.
        config.memCacheSize = 1048576 * MemoryUtils.getMemoryClass(context) / 3;
        loader.setImageCache(ImageCacheFactory.create(context, config));
        return loader;
    }

    /**
     * Polls up to 1500 times at 20 ms, about 30 s, idling the main looper each turn so results
     * posted to it land; on timeout it returns quietly and the asserts fail.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void servedImageIsDecodedToTheWantedSizeAndCached() throws Exception {
        ImageLoader loader = categoryLoader(80);
        ImageView view = new ImageView(context);
        // While paused no load may reach the view; 200 ms and an idle loop would give a started
        // load time to show.
        loader.setPaused(true);
        loader.loadImage(ICON, view);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(view.getDrawable());

        loader.setPaused(false);
        waitFor(() -> view.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Halved once; halving again (60x45) would fall below the wanted 80 px.
        assertEquals(120, bitmap.getWidth());
        assertEquals(1, new File(MemoryUtils.getCacheDir(context), "category").list().length);

        ImageView other = new ImageView(context);
        loader.loadImage(ICON, other);
        // Checked straight after loadImage with no waiting: the memory cache answers synchronously
        // with the very same Bitmap.
        assertSame(bitmap, ((BitmapDrawable) other.getDrawable()).getBitmap());
        loader.closeCache();
    }

    @Test
    public void missingImageIsReportedToTheListener() throws Exception {
        ImageLoader loader = categoryLoader(100);
        ImageView view = new ImageView(context);
        String url = "http://cdn.imagehost.example/uploads/missing/7.jpg";
        loader.loadImage(url, view);
        waitFor(() -> error != null);
        assertTrue(error instanceof ThumbDownloadException);
        assertEquals(url, errorUrl);
        // The view's tag marks the failed fetch, and no drawable is set.
        assertEquals("fetch_null", view.getTag());
        assertNull(view.getDrawable());
        loader.closeCache();
    }
}
