/*
 * Sets an already loaded image as the wallpaper on a background thread, broadcasting the
 * wait-dialog start before the work and the 1 or 0 result after it. Failures from WallpaperManager
 * are logged and, when the activity's app object exists, reported with a tag naming this path.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;

class WallpaperSetTask extends AsyncTask
{
    final BookmarkPreviewActivity activity;

    WallpaperSetTask(BookmarkPreviewActivity activity)
    {
        this.activity = activity;
    }

    /**
     * 成功为1，失败为0
     */
    protected Integer setWallpaperFromDrawable(Drawable... params)
    {
        Drawable drawable = params[0];
        // The drawable must be a BitmapDrawable, and any other kind fails this cast.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int rst = 1;

        if (bitmap == null) {
            rst = 0;
        } else {
            try {
                WallpaperManager.getInstance(activity).setBitmap(bitmap);
                rst = 1;
            } catch (IOException e) {
                e.printStackTrace();

                // The app object may be null, and then the report is skipped instead of failing
                // the task.
                if (activity.app != null) {
                    activity.app.reportError("SetWallpaperAutoException, " + e.getMessage());
                }

                rst = 0;
            } catch (SecurityException e2) {
                e2.printStackTrace();

                if (activity.app != null) {
                    activity.app.reportError("SetWallpaperAutoException, " + e2.getMessage());
                }

                rst = 0;
            }
        }

        return rst;
    }

    protected void notifyResult(Integer result)
    {
        // This runs on the UI thread through onPostExecute, and the result broadcast is sent from
        // there.
        super.onPostExecute(result);
        activity.broadcastWaitDialogToggle(false, result.intValue());
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        // The first argument is the drawable, and any others are ignored.
        return this.setWallpaperFromDrawable((Drawable) params[0]);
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
