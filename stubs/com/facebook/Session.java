package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the Facebook SDK's Session (not the real library): no Facebook sign-in happens. A
 * session opens only with the access token that a test or run has set through setSignedInToken;
 * without one, opening fails (state CLOSED_LOGIN_FAILED).
 */
public class Session {
    private static Session activeSession;
    private static String signedInToken;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static void setSignedInToken(String token) {
        signedInToken = token;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    /**
     * Unlike the Facebook SDK, this starts no login screen: the session opens at once with the
     * token set through setSignedInToken, or fails as CLOSED_LOGIN_FAILED, and the callback hears
     * it synchronously.
     */
    public void openForRead(OpenRequest request) {
        accessToken = signedInToken;
        state = accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        if (request.callback != null) {
            request.callback.call(this, state, accessToken != null ? null : new Exception("not signed in"));
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
