package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (not the real library): no Google sign-in
 * happens. The account and token are the ones a test or run has set through setSignedIn; without
 * them getToken fails.
 */
public final class GoogleAuthUtil {
    private static String signedInAccount;
    private static String signedInToken;

    private GoogleAuthUtil() {
    }

    public static void setSignedIn(String accountName, String token) {
        signedInAccount = accountName;
        signedInToken = token;
    }

    public static String getSignedInAccount() {
        return signedInAccount;
    }

    /**
     * Ignores scope; the real call requests a token for it.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !accountName.equals(signedInAccount) || signedInToken == null) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        return signedInToken;
    }
}
