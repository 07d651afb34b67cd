package com.appbrain;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AppBrain's ad service (see AppBrain; not the real library): no ad network is reached,
 * so showing the "more apps" interstitial only logs and reports that nothing was shown.
 */
public final class Ads {
    private final Context context;

    Ads(Context context) {
        this.context = context;
    }

    public boolean showInterstitial(Context context) {
        Log.d("AppBrain", "interstitial for " + this.context.getPackageName() + " from "
                + context.getClass().getSimpleName());
        // Always false here; AppBrain's shows the interstitial when it can.
        return false;
    }
}
