/*
 * Multi-choice listener that stores each toggle in the fragment's selectedFilters at the same
 * index; nothing is saved until WallpaperFilterSaveListener runs.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class WallpaperFilterChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final WallpaperFilterDialogFragment fragment;

    WallpaperFilterChoiceListener(WallpaperFilterDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        fragment.selectedFilters[which] = isChecked;
    }
}
