/*
 * Handles a finished download for the preview screen. It reads the download id from the broadcast,
 * shows that download's status, re-enables downloading and refreshes the options menu. It then
 * moves the id's entry from downloadTasks into corruptDownloads, and wipes corruptDownloads once
 * it holds more than 50 entries.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

class DownloadCompleteReceiver extends BroadcastReceiver
{
    final BookmarkPreviewActivity activity;

    DownloadCompleteReceiver(BookmarkPreviewActivity previewActivity)
    {
        super();
        activity = previewActivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        // Falls back to 0 when the broadcast carries no id.
        long downloadId = intent.getLongExtra("extra_download_id", 0L);
        Log.d(BookmarkPreviewActivity.TAG, (new StringBuilder()).append("onReceive: downloadId = ").append(downloadId).toString());
        activity.showDownloadStatus(downloadId);
        activity.downloadEnabled = true;
        ActivityCompat.invalidateOptionsMenu(activity);
        activity.corruptDownloads.put(Long.valueOf(downloadId), activity.downloadTasks.get(Long.valueOf(downloadId)));
        activity.downloadTasks.remove(Long.valueOf(downloadId));
        if (activity.corruptDownloads.size() > 50)
            activity.corruptDownloads.clear();
    }
}
