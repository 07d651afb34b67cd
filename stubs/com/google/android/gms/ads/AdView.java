package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' AdView (not the real library): no ad service is reached; a loaded
 * request shows a plain grey placeholder bar of the ad size's height.
 */
public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize = AdSize.SMART_BANNER;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // Returns quietly without an ad unit id, where the SDK throws IllegalStateException.
        if (destroyed || adUnitId == null) {
            return;
        }
        setText("Ad");
        setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        setText("");
    }
}
