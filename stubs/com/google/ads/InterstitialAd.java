// Stand-in for the legacy AdMob SDK's InterstitialAd (com.google.ads): not the real library. No ad
// ever loads here, so isReady() is always false and show() does nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
