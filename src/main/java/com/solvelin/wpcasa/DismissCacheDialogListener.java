/*
 * Dialog button handler that only removes the activity's dialog 3, so a later showDialog(3) builds
 * it afresh, and clears nothing.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class DismissCacheDialogListener implements DialogInterface.OnClickListener {
    final MyPreferenceActivity activity;

    DismissCacheDialogListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(3);
    }
}
