/*
 * Fetches a Google OAuth token for the signed-in account on a background thread and passes it to
 * the fragment, which sends it to the server. Only a successful fetch reaches sendTokenToServer. A
 * recoverable error starts the user-facing fix under request 9010, and other errors are only
 * logged.
 */
package com.solvelin.lib.login2;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

class GoogleTokenTask extends AsyncTask<Void, Void, Void> {

    final GooglePlusLoginFragment fragment;

    GoogleTokenTask(GooglePlusLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String token = null;
        try {
                Log.i("dump", "async start");
                // Blocks until the token arrives, which is why this runs in doInBackground; the
                // account name needs the fragment's API client to be connected.
                token = GoogleAuthUtil.getToken(fragment.getActivity(),
                            Plus.AccountApi.getAccountName(fragment.apiClient),
                            "oauth2:https://www.googleapis.com/auth/plus.login"
                                    + " profile https://www.googleapis.com/auth/plus.profile.emails.read");
                Log.i("dump", "async end");
                fragment.sendTokenToServer(token);
        } catch (UserRecoverableAuthException e) {
            // Let the user resolve the problem; the result comes back as request 9010
            fragment.getActivity().startActivityForResult(e.getIntent(), 9010);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }

        return null;
    }
}
