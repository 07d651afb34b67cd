package com.solvelin.wpcasa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The settings screen: the preferences of res/xml/preferences.xml, and the cache entry whose
 * click sizes the seven cache folders and offers the non-empty ones in dialog 3 for clearing.
 * Leaving it may show the settings interstitial, after which AdClosedExitListener finishes it.
 */
public class MyPreferenceActivity extends PreferenceActivity {
	/** Bytes per non-empty cache folder, keyed by its index in cachePaths. */
	final HashMap<Integer, Long> cacheSizes = new HashMap<Integer, Long>();
	/**
	 * Each index matches the entry of R.array.cache_types at the same index, which onCreateDialog
	 * relies on for the item names.
	 */
	final String[] cachePaths = new String[7];
	/** One check per item of dialog 3, that is per non-empty folder in cachePaths order. */
	boolean[] checkedItems = new boolean[0];
	/**
	 * While true, the next build of dialog 3 checks every item afresh; it is cleared once that has
	 * happened.
	 */
	boolean renewItemCheck = true;
	/**
	 * Counted by deleteFiles. Every plain file met adds to the total, but only the deleted ones
	 * add to currentDelFiles.
	 */
	int totalCacheFiles = 0;
	int currentDelFiles = 0;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("clear_cache").setOnPreferenceClickListener(new CacheClearClickListener(this));

		// As on the main screen: no ad after the purchase, else an ad for the share of visits
		// that the remote config's settings percentage gives.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// purchased_app defaults to true, so without a stored flag no ad loads. Example: a setting
		// of 25 shows the ad when nextFloat is below 0.25, about one visit in four. The default 0
		// never shows it.
		if (!prefs.getBoolean("purchased_app", true) && new Random().nextFloat()
				< prefs.getFloat("show_interstitial_ad_percentage_setting", 0f) / 100f) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(((WpcasaApp) getApplication()).interstitialAdUnitId);
			interstitialAd.setAdListener(new AdClosedExitListener(this));
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	public void onBackPressed() {
		// Only an ad that has finished loading is shown; otherwise back leaves at once rather than
		// waiting for it.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 3) {
			return super.onCreateDialog(id);
		}
		String[] names = getResources().getStringArray(R.array.cache_types);
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < cachePaths.length; i++) {
			// Only folders with a size entry get an item, so item indices skip the empty folders.
			// clearSelectedCaches walks the same order to map the items back.
			if (cacheSizes.containsKey(i)) {
				items.add(names[i] + " (" + Formatter.formatFileSize(this, cacheSizes.get(i)) + ")");
			}
		}
		if (renewItemCheck) {
			// Sized to the listed items, not the seven folders, because setMultiChoiceItems takes
			// one check per item.
			checkedItems = new boolean[items.size()];
			Arrays.fill(checkedItems, true);
			renewItemCheck = false;
		}
		return new AlertDialog.Builder(this).setTitle(R.string.pref_title_clear_cache)
				.setMultiChoiceItems(items.toArray(new String[items.size()]), checkedItems,
						new CacheTypeChoiceListener(this))
				.setPositiveButton(R.string.button_clear_cache, new DismissAndRecountCacheListener(this))
				.setNegativeButton(android.R.string.cancel, new DismissCacheDialogListener(this))
				.create();
	}

	/** Deletes the files of the checked folders, counting them, and reports the count. */
	void clearSelectedCaches() {
		// item counts only the listed folders, so checkedItems[item] lines up with the dialog row
		// built in the same order. cacheSizes must not change between building dialog 3 and this
		// call.
		int item = 0;
		for (int i = 0; i < cachePaths.length; i++) {
			if (cacheSizes.containsKey(i)) {
				if (checkedItems[item]) {
					deleteFiles(new File(cachePaths[i]));
				}
				item++;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.pref_title_clear_cache)
				.setMessage(getString(R.string.text_cache_cleared, currentDelFiles, totalCacheFiles))
				.setPositiveButton(android.R.string.ok, new EmptyDialogClickListener(this)).show();
	}

	private void deleteFiles(File dir) {
		// listFiles gives null for a missing or unreadable folder, which is then skipped.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are emptied but kept; only plain files are counted and deleted.
					deleteFiles(file);
				} else {
					totalCacheFiles++;
					if (file.delete()) {
						currentDelFiles++;
					}
				}
			}
		}
	}
}
