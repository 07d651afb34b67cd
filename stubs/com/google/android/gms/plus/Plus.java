package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' Plus (not the real library): the account name is the one a
 * test or run has signed in through GoogleAuthUtil.setSignedIn.
 */
public final class Plus {
    public static final Object API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final String SCOPE_PLUS_PROFILE = "profile";
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        /**
         * Client ignored; real call needs it connected.
         */
        public String getAccountName(GoogleApiClient client) {
            return GoogleAuthUtil.getSignedInAccount();
        }
    }
}
