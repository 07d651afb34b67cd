/*
 * Background task that fetches a JSON config from the app's configUrl, with the version code and
 * locale appended, and stores download, ad, crop and review settings in the default shared
 * preferences. Each setting starts from a built-in default, and remote values replace the defaults
 * in order as they are read. If parsing stops at a missing key, later settings keep their
 * defaults, and whatever is held at that point is saved. Back on the UI thread, a disable_app flag
 * copies its message and link to the activity and shows the disable_app dialog once.
 */
package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.solvelin.wpcasa.lib.IoUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

class RemoteConfigTask extends AsyncTask<Void, Void, Void> {
    final WpcasaActivity activity;
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    String waitMessage = "";
    /**
     * Controls both showing the progress dialog in onPreExecute and dismissing it afterwards; it
     * starts false.
     */
    boolean progressShown = false;
    /**
     * Written during the background load and read on the UI thread after it, together with
     * disableMessage and disableLink.
     */
    boolean appDisabled = false;
    String disableMessage = "";
    String disableLink = "";

    public RemoteConfigTask(WpcasaActivity activity, String waitMessage) {
        this.activity = activity;
        this.waitMessage = waitMessage;
    }

    protected Void loadRemoteConfig(Void... voids) {
        // Built-in defaults, which are kept when the fetch or parse fails before a value is read.
        boolean allowDownloadOriginal = true;
        boolean allowDownload1920 = true;
        boolean allowDownload1600 = true;
        float downloadPercentage = 40;
        float settingPercentage = 40;
        float exitPercentage = 0;
        int downloadCount = 10;
        int reviewDownloadCount = 12;
        // Crop defaults to the app's current cropEnabled setting rather than a fixed value.
        boolean cropOneEnabled = activity.app.cropEnabled;

        // remote config read here
        InputStream responseStream = null;

        // The editor is obtained before the try so that the finally block can write the values on
        // every path.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            // configUrl must already carry a query string, because the parameters are appended
            // with &, giving for example ...&version=42&locale=en_US.
            URL remoteConfigUrl = new URL(activity.app.configUrl + "&version=" + pi.versionCode+"&locale="+activity.getResources().getConfiguration().locale); // with locale variant

            responseStream = remoteConfigUrl.openConnection().getInputStream();
            String configStr = IoUtils.readStream(responseStream);

            if (configStr != null && !configStr.equals("")) {
                JSONObject json = new JSONObject(configStr);
                // Read before the required keys, so the disable flag still takes effect even if a
                // later get call throws.
                appDisabled = json.optBoolean("disable_app", false);


                if (appDisabled) {
                    disableMessage = json.optString("disable_app_msg", "Sorry, this app has been disabled.");
                    disableLink = json.optString("disable_app_link", "");
                }

                // Each get call throws JSONException on a missing or mistyped key, which ends
                // parsing while keeping the values read before it.
                allowDownloadOriginal = json.getBoolean("allow_download_original");
                allowDownload1920 = json.getBoolean("allow_download_1920_1200");
                allowDownload1600 = json.getBoolean("allow_download_1600_1200");
                downloadPercentage = (float) json.getDouble("show_interstitial_ad_percentage_download");
                settingPercentage = (float) json.getDouble("show_interstitial_ad_percentage_setting");
                exitPercentage = (float) json.getDouble("show_interstitial_ad_percentage_exit");
                downloadCount = json.getInt("show_interstitial_download_count");
                cropOneEnabled = json.getBoolean("enable_crop");
                reviewDownloadCount = json.getInt("request_review_download_count");
            }
        } catch (Exception e) {
            // Errors are logged and tracked as an InitError event instead of rethrown, so fetch or
            // parse failures do not abort the task.
            e.printStackTrace();
            activity.app.trackEvent("InitError", "init", e.getMessage(), 1);

        } finally {
            // Runs on success and failure alike, so each of these keys gets a value on every run.
            prefs.putBoolean("allow_download_original", allowDownloadOriginal);
            prefs.putBoolean("allow_download_1920_1200", allowDownload1920);
            prefs.putBoolean("allow_download_1600_1200", allowDownload1600);
            prefs.putFloat("show_interstitial_ad_percentage_download", downloadPercentage);
            prefs.putFloat("show_interstitial_ad_percentage_setting", settingPercentage);
            prefs.putInt("show_interstitial_download_count", downloadCount);
            prefs.putBoolean("enable_crop", cropOneEnabled);
            prefs.putInt("request_review_download_count", reviewDownloadCount);
            prefs.putFloat("show_interstitial_ad_percentage_exit", exitPercentage);
        }
        // commit writes synchronously, which does not block the UI because this runs on the
        // background thread.
        prefs.commit();
        return null;
    }

    protected void handleConfigResult(Void result) {
        if (progressShown && progressDialog != null) {
            progressDialog.dismiss();
        }
        // disable app
        if (appDisabled) {
            activity.disableMessage = disableMessage;
            activity.disableLink = disableLink;

            // appId stays empty if the package lookup fails, and it is used only as the tracking
            // label.
            String appId = "";
            try {
                appId = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
            // The tag check keeps a second disable_app dialog from stacking on one already
            // showing.
            if (activity.getSupportFragmentManager().findFragmentByTag("disable_app") == null) {
                activity.showDialogByName("disable_app");
            }
            activity.app.trackEvent("ui_action", "disable_app_show", appId, 0);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return loadRemoteConfig(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handleConfigResult(aVoid);
    }

    @Override
    protected void onPreExecute() {
        if (progressShown) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }
}
