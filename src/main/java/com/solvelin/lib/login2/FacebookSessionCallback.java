/*
 * Passes the access token to the fragment's loginWithToken whenever the session reports itself
 * opened; every other state, including errors, is ignored.
 */
package com.solvelin.lib.login2;

import com.facebook.Session;
import com.facebook.SessionState;

class FacebookSessionCallback implements Session.StatusCallback {

    final FacebookLoginFragment fragment;

    FacebookSessionCallback(FacebookLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (session.isOpened()) {
            fragment.loginWithToken(session.getAccessToken());
        }
    }
}
