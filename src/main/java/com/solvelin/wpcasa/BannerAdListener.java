/*
 * Forwards the ad SDK's banner callbacks to the banner listener held by a CustomAd, mapping each
 * event onto that listener's method names. An opened ad is reported as both a click and a
 * present-screen event.
 */
package com.solvelin.wpcasa;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener {
	BannerAdListener(CustomAd customAd) {
		this.customAd = customAd;
	}
	
	@Override
	public void onAdClosed() {
		super.onAdClosed();
		customAd.bannerListener.onDismissScreen();
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		customAd.bannerListener.onFailedToReceiveAd();
	}
	
	
	@Override
	public void onAdLeftApplication() {
		super.onAdLeftApplication();
		customAd.bannerListener.onLeaveApplication();
	}

	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		// The loaded event passes along the CustomAd's own adView.
		customAd.bannerListener.onReceivedAd(customAd.adView);
	}

	@Override
	public void onAdOpened() {
		super.onAdOpened();
		customAd.bannerListener.onClick();
		customAd.bannerListener.onPresentScreen();
	}
	
	final CustomAd customAd;
}
