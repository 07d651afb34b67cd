package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (not the real library): the targeting a request carries.
 */
public final class AdRequest {
    public final int gender;

    AdRequest(Builder builder) {
        this.gender = builder.gender;
    }

    /** Builds a request. */
    public static final class Builder {
        int gender;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
