/*
 * Ad listener that finishes the given preference activity once the ad is closed, so dismissing the
 * ad also leaves that screen.
 */
package com.solvelin.wpcasa;

import com.google.android.gms.ads.AdListener;

class AdClosedExitListener extends AdListener {
    final MyPreferenceActivity activity;

    AdClosedExitListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        activity.finish();
    }
}
