/*
 * Downloads a wallpaper image by URL into the activity's download folder, then decodes it and sets
 * it as the wallpaper on a background thread. Like the other wallpaper tasks, it broadcasts the
 * wait-dialog start before the work and the 1 or 0 result after it. The downloaded file is removed
 * on the UI thread once the result has gone out.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.solvelin.lib.util.NetworkUtils;

import java.io.File;
import java.io.IOException;

class WallpaperDownloadTask extends AsyncTask
{
    private String fileName;
    final BookmarkPreviewActivity activity;

    WallpaperDownloadTask(BookmarkPreviewActivity activity)
    {
        this.activity = activity;
    }

    /**
     * 成功为1，失败为0
     */
    protected Integer downloadAndSetWallpaper(String... args)
    {
        int rst = 1;
        String url = args[0];
        Log.e("SetFullSizeWallpaperTask", "url = " + url);
        // The last path segment names the local file, so ".../img/abc.jpg" gives "abc.jpg". It is
        // kept in a field because notifyResult deletes that file later.
        fileName = url.replaceAll(".*\\/(.*)", "$1");
        
        File dir = new File(activity.downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File imageFile = NetworkUtils.downloadFile(dir.getPath(), fileName, url);
        
        // downloadFile gives null when nothing was written.
        if (imageFile != null && imageFile.exists()) {
            // Try to set wallpaper by download the image.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            if (bitmap == null) {
                rst = 0;
            } else {
                try {
                    // Only IOException is caught here, and no error is passed to the app's
                    // reporter.
                    WallpaperManager.getInstance(activity).setBitmap(bitmap);
                    rst = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    rst = 0;
                }
            }
        } else {
            rst = 0;
        }
        
        return rst;
    }

    protected void notifyResult(Integer result)
    {
        super.onPostExecute(result);
        activity.broadcastWaitDialogToggle(false, result.intValue());
        
        if (fileName != null) {
            // The file is removed whether or not setting the wallpaper succeeded.
            File temp = new File(activity.downloadDir, fileName);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        // Only the first argument, the URL, is used.
        return this.downloadAndSetWallpaper((String) params[0]);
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
