/*
 * Dialog button handler that removes the activity's dialog 3 first and then calls
 * clearSelectedCaches, so the dialog is gone before clearing starts.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class DismissAndRecountCacheListener implements DialogInterface.OnClickListener {
    final MyPreferenceActivity activity;

    DismissAndRecountCacheListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(3);
        activity.clearSelectedCaches();
    }
}
