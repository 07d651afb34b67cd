// Stand-in for the legacy AdMob SDK's InterstitialAd (com.google.ads): not the real library. Its
// obfuscated a() tells whether an ad is ready and b() shows it; no ad ever loads here.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean a() {
		return false;
	}

	public void b() {
	}
}
