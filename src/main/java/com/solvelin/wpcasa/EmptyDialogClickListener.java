/*
 * Dialog click handler that does nothing, so pressing its button just lets the dialog close as
 * usual.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final MyPreferenceActivity activity;

    EmptyDialogClickListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
