package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (not the real library): a banner's height in dp.
 */
public final class AdSize {
    /**
     * Fixed at 50 here; the SDK's smart banner height depends on the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
