/*
 * Reads the stored account id and last sync time from the "solvelin_cfg" preferences. It then
 * hands them, with the sync type from the intent, to the shared WallpaperDataManager, on the
 * service's worker thread.
 */
package com.solvelin.wpcasa.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmarkutils.WallpaperDataManager;

public class SyncIntentService extends IntentService {

    private SharedPreferences preferences;

    public SyncIntentService()
    {
        super(SyncIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WpcasaApp app = (WpcasaApp) getApplication();
        preferences = getSharedPreferences("solvelin_cfg", 0);
        String accountId = preferences.getString("account_id", "0");
        String lastSyncTime = preferences.getString("LastSyncTime", "2012-01-01 00:00:00");

        // A missing "SyncType" extra counts as 1. The last-sync default above applies only while
        // that preference is unset.
        int syncType = intent.getIntExtra("SyncType", 1);
        WallpaperDataManager.getOrCreateInstance(getApplicationContext(), app.rootCatId).syncBookmarks(lastSyncTime, accountId, syncType);
    }
}
