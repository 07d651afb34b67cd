/*
 * Crops a region of a local image to screen size and sets it as the wallpaper off the UI thread,
 * with a wait-dialog broadcast before the work and one carrying the 1 or 0 result after it. The
 * crop goes through a native library into a temporary file beside the source. That file is decoded
 * and handed to WallpaperManager, then it is deleted and the bitmap recycled.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.seldeto.libfreeimage.Library;

import java.io.File;
import java.io.IOException;

class WallpaperCropTask extends AsyncTask
{
    final BookmarkPreviewActivity activity;

    WallpaperCropTask(BookmarkPreviewActivity activity)
    {
        this.activity = activity;
    }

    /**
     * 成功为1，失败为0
     */
    protected Integer cropAndSetWallpaper(String... args)
    {
        int rst = 1;
        String originalFileName = args[0];
        // Splits the path at its last slash: "/a/b/c.jpg" gives directory "/a/b" and name "c.jpg",
        // so the cache file is "/a/b/resize_c.jpg".
        String cacheDir = originalFileName.replaceAll("(.*)\\/.*", "$1");
        String fileName = originalFileName.replaceAll(".*\\/(.*)", "$1");
        File cacheFile = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheFile = new File(cacheDir, "resize_" + fileName);
        } else {
            // No cache file on an unmounted card: nothing is set, so the result is 0.
            rst = 0;
        }

        // The arguments after the path are the crop's x, y, width and height, then the target
        // screen width and height, all as decimal strings.
        int x = Integer.parseInt(args[1]);
        int y = Integer.parseInt(args[2]);
        int w = Integer.parseInt(args[3]);
        int h = Integer.parseInt(args[4]);
        int screenW = Integer.parseInt(args[5]);
        int screenH = Integer.parseInt(args[6]);

        if (cacheFile != null) {
            // The library takes the crop as corner coordinates, so x=100 with w=720 gives a right
            // edge of 820.
            boolean ok = Library.cropresize(x, y, x + w, y + h, screenW, screenH,
                    originalFileName, cacheFile.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());

            if (bitmap != null && ok) {
                try {
                    WallpaperManager wpm = WallpaperManager.getInstance(activity.getApplicationContext());
                    wpm.suggestDesiredDimensions(screenW, screenH);
                    wpm.setBitmap(bitmap);
                    rst = 1;
                } catch (IOException e) {
                    e.printStackTrace();

                    if (activity.app != null) {
                        activity.app.reportError("SetWallpaperCropException, " + e.getMessage());
                    }
                    rst = 0;
                } catch (SecurityException e2) {
                    e2.printStackTrace();

                    if (activity.app != null) {
                        activity.app.reportError("SetWallpaperCropException, " + e2.getMessage());
                    }
                    rst = 0;
                }
            } else {
                rst = 0;
            }

            // The temporary file is removed on success and on failure alike. The bitmap is
            // recycled only after setBitmap has already received it.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return rst;
    }

    protected void notifyResult(Integer result)
    {
        super.onPostExecute(result);
        activity.broadcastWaitDialogToggle(false, result.intValue());
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        // The cast needs the array passed to execute to be a String[].
        return this.cropAndSetWallpaper((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        notifyResult((Integer) o);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        activity.broadcastWaitDialogToggle(true, 0);
    }
}
