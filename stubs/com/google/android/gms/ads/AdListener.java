package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (not the real library): ad events; each does nothing
 * unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
