package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain SDK (not served; not the real library): init must come before the ads
 * are asked for.
 */
public final class AppBrain {
    private static Ads ads;

    private AppBrain() {
    }

    public static void init(Context context) {
        if (ads == null) {
            ads = new Ads(context.getApplicationContext());
        }
    }

    public static Ads getAds() {
        if (ads == null) {
            throw new IllegalStateException("AppBrain.init was not called");
        }
        return ads;
    }
}
