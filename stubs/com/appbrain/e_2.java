package com.appbrain;

import android.content.Context;

/**
 * Stand-in for AppBrain's obfuscated alias of AppBrain (not the real library): a(context) is init,
 * a() is getAds.
 */
public final class e_2 {
    private e_2() {
    }

    public static void a(Context context) {
        AppBrain.init(context);
    }

    public static Ads a() {
        return AppBrain.getAds();
    }
}
