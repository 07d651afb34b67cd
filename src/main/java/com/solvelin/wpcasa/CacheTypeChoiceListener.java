/*
 * Multi-choice listener that mirrors each toggled item into the activity's checkedItems array at
 * the same index.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class CacheTypeChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final MyPreferenceActivity activity;

    CacheTypeChoiceListener(MyPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        activity.checkedItems[which] = isChecked;
    }
}
