/*
 * Signs in with Google+ and sends an OAuth token to the server through LoginManager. onAttach
 * builds the API client once, onCreate connects it, and onConnected starts GoogleTokenTask, which
 * fetches the token off the main thread and calls sendTokenToServer. A connection that needs
 * sign-in launches a resolution under request 9009, and a recoverable token error launches one
 * under 9010. onActivityResult then reconnects or fetches again, and onDestroy disconnects.
 */
package com.solvelin.lib.login2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.solvelin.lib.login.AppConfig;
import com.solvelin.lib.login.LoginListener;
import com.solvelin.lib.login.LoginManager;

@SuppressLint("NewApi")
public class GooglePlusLoginFragment extends BaseLoginFragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private String serverUrl;

    /**
     * Package-visible so GoogleTokenTask can read the account name through it.
     */
    GoogleApiClient apiClient;
    /**
     * Set only by onConnectionFailed; while it is null, onCreate starts a connection.
     */
    private ConnectionResult connectionResult;

    /**
     * Runs on GoogleTokenTask's background thread. Sends the activity, which must implement
     * LoginListener, the message with code 7, then passes the token, both server URLs, the root
     * category ID, device source "1" and the locale text to loginOAuth.
     */
    void sendTokenToServer(String token) {
        Log.i("dump", "access_token received");

        LoginManager lm = LoginManager.getInstance(this.getActivity());
        lm.setListener((LoginListener) getActivity());

        LoginListener listener = (LoginListener) getActivity();
        Bundle message = new Bundle();
        message.putInt("message", 7);
        listener.onMessage(message);

        Bundle bundle = new Bundle();
        bundle.putString("url", serverUrl);
        bundle.putString("token", token);
        bundle.putString("Sourcedevice", "1");
        bundle.putString("Rootcatid", rootCategoryId);
        bundle.putString("ServerLoginUrl", serverLoginUrl);
        bundle.putString("locale", "" + getResources().getConfiguration().locale);

        lm.loginOAuth(bundle);
    }

    public void fetchToken() {
        new GoogleTokenTask(this).execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        fetchToken();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connectionResult = result;
        Log.i("dump", "connect fail ,errorcode=" + result.getErrorCode());
        // Error code 4: the user has to sign in first
        if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
            try {
                // 9009 ties this resolution to the branch in onActivityResult that reconnects on
                // success.
                result.startResolutionForResult(getActivity(), 9009);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("dump", "fragment:onAR");
        if (requestCode == 9009) {
            // A cancelled sign-in ends the attempt. On success it connects again unless a
            // connection is already under way.
            if (resultCode != Activity.RESULT_OK) {
                Log.i("dump", "canceled");
                apiClient.disconnect();
            } else {
                if (!apiClient.isConnecting()) {
                    apiClient.connect();
                }
            }
        } else if (requestCode == 9010) {
            // 9010 comes from GoogleTokenTask after the user dealt with a recoverable token error,
            // so the token is requested again.
            fetchToken();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        serverUrl = ((AppConfig) activity.getApplication()).getGoogleLoginUrl();
        // The null check keeps a retained fragment from building a second client when it is
        // attached to a new activity.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Plus.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("dump", "onCreate");
        // Once any connection failure has been recorded, no new connection is started here.
        if (connectionResult == null) {
            Log.i("dump", "onStart connect");
            apiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("dump", "onDestroy");
        apiClient.disconnect();
        super.onDestroy();
    }

}
