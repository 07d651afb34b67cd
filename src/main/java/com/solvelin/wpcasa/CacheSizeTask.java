/*
 * Background task that measures each cache folder off the UI thread while an indeterminate
 * progress dialog is shown. It then records the non-empty sizes in the activity's cacheSizes map,
 * keyed by folder index. The total decides whether the activity's dialog 3 opens or a no-cache
 * toast appears.
 */
package com.solvelin.wpcasa;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solvelin.image.MemoryUtils;

import java.io.File;

public class CacheSizeTask extends AsyncTask<String, Void, Long[]> {
    final MyPreferenceActivity activity;
    ProgressDialog progressDialog = null;
    File cacheFile = null;

    protected CacheSizeTask(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on the UI thread through onPostExecute; for example, sizes {0, 512, 0} store only index
     * 1 and open dialog 3.
     */
    protected void showResult(Long[] result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Only whether the total is zero is used.
        long totalBytes = 0;
        for (int i = 0; i < result.length; i++) {
            long size = result[i];
            totalBytes += size;
            if (size != 0) {
                activity.cacheSizes.put(i, size);
            }
        }

        if (totalBytes != 0) {
            activity.showDialog(3);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.text_no_cache, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A missing folder counts as 0L, so result indices stay aligned with the input paths.
     */
    protected Long[] computeCacheSizes(String... paths) {
        Long[] result = new Long[paths.length];
        long size = 0;
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            File f = new File(path);
            if (f.exists()) {
                result[i] = MemoryUtils.directorySize(f);
                size += result[i];
            } else {
                result[i] = 0L;
            }
        }
        return result;
    }

    @Override
    protected Long[] doInBackground(String... params) {
        return computeCacheSizes(params);
    }

    @Override
    protected void onPostExecute(Long[] result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Created here on the UI thread before doInBackground starts, and dismissed in showResult.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.dialog_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }
}
