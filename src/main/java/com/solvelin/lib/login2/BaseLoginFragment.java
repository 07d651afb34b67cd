/*
 * Supplies login fragments with the server login URL and root category ID, read from the
 * application, which must implement AppConfig, and keeps each fragment instance alive across
 * activity re-creation.
 */
package com.solvelin.lib.login2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solvelin.lib.login.AppConfig;

public abstract class BaseLoginFragment extends Fragment {

    protected String serverLoginUrl;
    protected String rootCategoryId;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppConfig config = (AppConfig) activity.getApplication();
        this.serverLoginUrl = config.getServerLoginUrl();
        this.rootCategoryId = config.getRootCategoryId();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }
}
