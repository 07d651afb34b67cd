/*
 * Turns the wait-dialog broadcasts sent by the wallpaper tasks into activity calls. If toggle_dlg
 * is true the setting dialog opens; if false the task's result is reported, and that result
 * defaults to 1 when absent.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ToggleWaitReceiver extends BroadcastReceiver
{
    final BookmarkPreviewActivity activity;

    ToggleWaitReceiver(BookmarkPreviewActivity activity)
    {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.solvelin.wpcasa.ToggleWaitDlg")) {
            boolean toggleDlg = intent.getBooleanExtra("toggle_dlg", false);
            int result = intent.getIntExtra("setwallpaper_result", 1);
            
            if (toggleDlg) {
                activity.showSettingWallpaperDialog();
            } else {
                activity.onWallpaperSetResult(true, result);
            }
        }
    }
}
