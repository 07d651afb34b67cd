/*
 * Each loadImage records the view's URL in requests, then answers from memory or queues a worker
 * on a pool built at first use. The worker waits out any pause and rechecks requests. It then
 * reuses or downloads the disk file, decodes it and caches it, and posts the result to the
 * main-thread handler. That handler checks requests again before it shows anything. setImageCache
 * must come before loadImage and closeCache, because both use the cache without a null check. The
 * size is fixed when loadImage runs.
 */
package com.solvelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.solvelin.wpcasa.exception.PreviewDecodeException;
import com.solvelin.wpcasa.exception.PreviewDownloadException;
import com.solvelin.wpcasa.exception.PreviewException;
import com.solvelin.wpcasa.exception.ThumbDownloadException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from URLs into ImageViews: from the memory cache, else in the background from the
 * disk cache or an HTTP download into it, decoded to the wanted size and set on the main thread.
 * The size is the one given to the loader, else the view's, else the screen width. Mode 1 loads
 * previews, mode 2 thumbnails; a failed download is reported as a PreviewDownloadException or a
 * ThumbDownloadException.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/**
	 * Milliseconds, used both as the transition length and as the delay before the plain drawable
	 * replaces the transition.
	 */
	private static final int FADE_IN_TIME = 200;

	private final Context context;
	/**
	 * Bound to the main looper, so results and the fade swap run on the UI thread whichever thread
	 * posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The URL each view shows last, so a late result for a reused view is dropped. */
	private final Map<ImageView, String> requests = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Guards paused; workers wait on it in load, and setPaused(false) wakes them all.
	 */
	private final Object pauseLock = new Object();
	private ThreadPoolExecutor executor;
	/**
	 * Core and maximum pool size, read only when the first loadImage builds the executor.
	 */
	private int threadCount = 3;
	private ImageCache cache;
	private ImageLoadListener listener;
	/**
	 * Placeholder resource id; 0 means the view is cleared instead.
	 */
	private int loadingImage;
	private boolean fadeIn = true;
	/**
	 * 1 turns download failures into PreviewDownloadException; any other value, the default 2
	 * included, turns them into ThumbDownloadException.
	 */
	private int loadMode = 2;
	private boolean paused;
	/**
	 * 0 or less means the view's size is used, else the screen width, taken when loadImage runs.
	 */
	private int width;
	private int height;

	public ImageLoader(Context context) {
		this(context, 0, 0);
	}

	public ImageLoader(Context context, int width, int height) {
		this.context = context;
		setImageSize(width, height);
	}

	/**
	 * Only later loadImage calls see the new size; queued loads keep the size captured when they
	 * were queued.
	 */
	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setLoadMode(int loadMode) {
		this.loadMode = loadMode;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void setListener(ImageLoadListener listener) {
		this.listener = listener;
	}

	public void setImageCache(ImageCache cache) {
		this.cache = cache;
	}

	/** While paused, loads wait before they start. */
	public void setPaused(boolean paused) {
		synchronized (pauseLock) {
			this.paused = paused;
			if (!paused) {
				// Only unpausing needs a signal, because workers check the flag before they start.
				pauseLock.notifyAll();
			}
		}
	}

	public void closeCache() {
		// Unpauses first, so no worker stays blocked on pauseLock.
		setPaused(false);
		cache.close();
	}

	public void loadImage(final String url, final ImageView view) {
		// Recorded before the cache check, so an older pending load for this view is dropped even
		// when memory answers this call.
		requests.put(view, url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		} else {
			view.setImageDrawable(null);
		}
		// Without a URL the loading image stays.
		if (url == null) {
			return;
		}
		int screen = context.getResources().getDisplayMetrics().widthPixels;
		// For example, width 0, a view not laid out yet (getWidth 0) and a screen 1080 px wide
		// give w = 1080; the height also falls back to the screen width, so h = 1080.
		final int w = width > 0 ? width : view.getWidth() > 0 ? view.getWidth() : screen;
		final int h = height > 0 ? height : view.getHeight() > 0 ? view.getHeight() : screen;
		// Keeps threadCount threads and an unbounded queue, and lets idle threads end after 10
		// seconds.
		if (executor == null) {
			executor = new ThreadPoolExecutor(threadCount, threadCount, 10, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			executor.allowCoreThreadTimeOut(true);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				load(url, view, w, h);
			}
		});
	}

	private void load(final String url, final ImageView view, int w, int h) {
		synchronized (pauseLock) {
			while (paused) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					// An interrupted wait ends the load silently, and the view keeps its
					// placeholder.
					return;
				}
			}
		}
		// Compared with the URL object loadImage stored; a later loadImage on this view replaces
		// it, so a stale load stops before any download.
		if (requests.get(view) != url) {
			return;
		}
		Bitmap bitmap = null;
		PreviewException error = null;
		// The disk name is the URL's hashCode.
		File file = cache.file(url);
		try {
			if (!file.exists()) {
				download(url, file);
				// The new file has the latest modification time, so trimDisk deletes older files
				// first.
				cache.trimDisk();
			}
			bitmap = decode(file, w, h);
			// null means BitmapFactory could not read the file; deleting it makes the next load
			// download again.
			if (bitmap == null) {
				file.delete();
				error = new PreviewDecodeException(url, null);
			} else {
				// Keyed by URL alone, so a later load of this URL at another size gets this bitmap
				// from memory.
				cache.put(url, bitmap);
			}
		} catch (IOException e) {
			// Only network and file errors land here; a decode failure is always a
			// PreviewDecodeException, whatever the mode.
			error = loadMode == 1 ? new PreviewDownloadException(url, e)
					: new ThumbDownloadException(url, e);
		}
		final Bitmap result = bitmap;
		final PreviewException failure = error;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread because the view may have been rebound while
				// the worker ran; the bitmap stays cached either way.
				if (requests.get(view) != url) {
					return;
				}
				requests.remove(view);
				if (result != null) {
					show(view, result);
					return;
				}
				// failure is set on every path that leaves result null.
				Log.w(TAG, failure.getExceptionName() + ", " + url, failure.getCause());
				if (listener != null) {
					listener.onPreviewError(failure, url);
				}
				// A view that keeps no other tag is told of the failure by the tag "fetch_null".
				if (view.getTag() == null || view.getTag() instanceof String) {
					view.setTag("fetch_null");
				}
			}
		});
	}

	private void download(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		file.getParentFile().mkdirs();
		// Written next to the cache file and renamed onto its name only when complete, so a broken
		// download never looks cached; after a rename, the delete in finally finds nothing.
		File part = File.createTempFile("download", null, file.getParentFile());
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} finally {
			part.delete();
			connection.disconnect();
		}
	}

	/** Decodes at the largest power-of-two reduction that keeps both sides at least w x h. */
	private static Bitmap decode(File file, int w, int h) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight.
		options.inJustDecodeBounds = true;
		decode(file, options);
		options.inSampleSize = 1;
		// For example, a 4000 x 3000 file with w = h = 720: 2000 and 1500 pass, giving 2; 1000 and
		// 750 pass, giving 4; 500 fails, so a 1000 x 750 bitmap results.
		while (options.outWidth / (options.inSampleSize * 2) >= w
				&& options.outHeight / (options.inSampleSize * 2) >= h) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return decode(file, options);
	}

	private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private void show(final ImageView view, Bitmap bitmap) {
		if (fadeIn) {
			final BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
			final TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), image });
			view.setImageDrawable(drawable);
			drawable.startTransition(FADE_IN_TIME);
			// After the fade the view holds the plain BitmapDrawable, which callers read back.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skipped when another image was set during the fade, so the newer one is not
					// overwritten.
					if (view.getDrawable() == drawable) {
						view.setImageDrawable(image);
					}
				}
			}, FADE_IN_TIME);
		} else {
			view.setImageBitmap(bitmap);
		}
	}
}
