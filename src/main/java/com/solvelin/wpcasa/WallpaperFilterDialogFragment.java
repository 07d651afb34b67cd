/*
 * Dialog fragment offering three wallpaper filter checkboxes. Their working state lives in
 * selectedFilters. It is loaded from preferences on first creation and from the saved bundle after
 * re-creation, changed by WallpaperFilterChoiceListener, and written back by
 * WallpaperFilterSaveListener when OK is pressed.
 */
package com.solvelin.wpcasa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

public class WallpaperFilterDialogFragment extends DialogFragment {
    /**
     * Index order is 0 anime, 1 cars, 2 female, and it must match the wallpaperfilter_opt array
     * and both listeners.
     */
    boolean[] selectedFilters = new boolean[3];
    /**
     * Set in onCreate and shared with WallpaperFilterSaveListener, which writes through it.
     */
    SharedPreferences prefs;

    public static WallpaperFilterDialogFragment newInstance() {
        return new WallpaperFilterDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (savedInstanceState == null) {
            // Each filter defaults to included when it has never been saved.
            this.selectedFilters[0] = prefs.getBoolean("search_include_anime", true);
            this.selectedFilters[1] = prefs.getBoolean("search_include_cars", true);
            this.selectedFilters[2] = prefs.getBoolean("search_include_female", true);
        } else {
            // Restores the in-progress toggles, so re-creation such as rotation keeps unsaved
            // choices.
            this.selectedFilters = savedInstanceState.getBooleanArray("is_cat_visible");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setTitle(R.string.dialog_title_wallpaperfilter);
        dialogBuilder.setMultiChoiceItems(R.array.wallpaperfilter_opt, selectedFilters, new WallpaperFilterChoiceListener(this));
        dialogBuilder.setPositiveButton(android.R.string.ok, new WallpaperFilterSaveListener(this));
        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("is_cat_visible", selectedFilters);
    }
}
