/*
 * Runs a Facebook login and hands the resulting access token to LoginManager for a server check.
 * onAttach reads the app ID and URL template, onCreate opens a fresh session whose callback calls
 * loginWithToken once the session is open, and onActivityResult passes login results on to that
 * session.
 */
package com.solvelin.lib.login2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.solvelin.lib.login.AppConfig;
import com.solvelin.lib.login.LoginListener;
import com.solvelin.lib.login.LoginManager;

public class FacebookLoginFragment extends BaseLoginFragment {

    private String applicationId;
    private String urlTemplate;

    /**
     * Sends the activity, which must implement LoginListener, a message with code 7. It then fills
     * the URL template's three slots in order with the token, the root category ID and the locale
     * text, such as en_US.
     */
    final void loginWithToken(String accessToken) {
        LoginManager lm = LoginManager.getInstance(getActivity());
        lm.setListener((LoginListener) getActivity());

        LoginListener listener = (LoginListener) getActivity();
        Bundle message = new Bundle();
        message.putInt("message", 7);
        listener.onMessage(message);
        lm.checkServer(
                String.format(urlTemplate, accessToken, rootCategoryId, "" + getResources().getConfiguration().locale),
                serverLoginUrl);
    }

    /**
     * The session opened in onCreate only receives the login screen's result through this call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppConfig config = (AppConfig) activity.getApplication();
        this.applicationId = config.getFacebookAppId();
        this.urlTemplate = config.getFacebookLoginUrlFormat();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // applicationId is already set here because onAttach runs before onCreate.
        Session session = new Session.Builder(getActivity()).setApplicationId(applicationId).build();
        if (session != null && !session.isClosed()) {
            // Drop any cached session so that a fresh login is started
            session.closeAndClearTokenInformation();
            session = new Session.Builder(getActivity()).setApplicationId(applicationId).build();
        }
        // Made active so onActivityResult can reach it through Session.getActiveSession().
        Session.setActiveSession(session);
        
        Session.StatusCallback callback = new FacebookSessionCallback(this);
        session.openForRead(new Session.OpenRequest(this).setCallback(callback));
    }
}
