package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (not the real library): no ad service reads a request,
 * so it carries nothing.
 */
public final class AdRequest {
    AdRequest() {
    }

    /** Builds a request. */
    public static final class Builder {
        /**
         * Ignores the gender, which the SDK's builder keeps.
         */
        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
