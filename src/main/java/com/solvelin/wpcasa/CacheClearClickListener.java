/*
 * Preference click handler that starts a cache scan. It resets the activity's cache bookkeeping,
 * builds seven cache folder paths under the app's external storage data folder, and hands them to
 * a CacheSizeTask, which later fills the activity's size map.
 */
package com.solvelin.wpcasa;

import android.os.Environment;
import android.preference.Preference;
import android.text.TextUtils;

import java.io.File;

class CacheClearClickListener implements Preference.OnPreferenceClickListener {
    final MyPreferenceActivity activity;

    CacheClearClickListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clears the state of any earlier scan so the new results start from empty.
        activity.cacheSizes.clear();
        activity.renewItemCheck = true;
        activity.totalCacheFiles = 0;
        activity.currentDelFiles = 0;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String cachePath = "";
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath != null && !TextUtils.isEmpty(externalPath.getPath())) {
                cachePath = externalPath.getPath()+"/Android/data/"+activity.getPackageName()+"/cache/";
            }
            // Slot order matters because CacheSizeTask keys its sizes by these indices, and
            // cachePaths must hold at least seven entries.
            activity.cachePaths[0] = cachePath+"temp";
            activity.cachePaths[1] = cachePath+"preview";
            activity.cachePaths[2] = cachePath+"bookmark_temp";
            activity.cachePaths[3] = cachePath+"save";
            activity.cachePaths[4] = cachePath+"avatar";
            activity.cachePaths[5] = cachePath+"category";
            activity.cachePaths[6] = cachePath+"download_thumb";

            if (!TextUtils.isEmpty(cachePath)) { // do not start thread for cache clean when sdcard is not available
                CacheSizeTask task = new CacheSizeTask(activity);
                task.execute(activity.cachePaths);
            }
        }
        // Returns true to mark the click as handled, even when storage is not mounted and no scan
        // runs.
        return true;
    }
}
