/*
 * OK-button handler that writes the three filter choices and a do_wallpaper_filter flag of true to
 * preferences. It then asks a WpcasaActivity host to show its category if needed, and closes the
 * dialog.
 */
package com.solvelin.wpcasa;

import android.content.DialogInterface;

class WallpaperFilterSaveListener implements DialogInterface.OnClickListener {
    final WallpaperFilterDialogFragment fragment;

    WallpaperFilterSaveListener(WallpaperFilterDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.prefs.edit().putBoolean("search_include_anime", fragment.selectedFilters[0]).commit();
        fragment.prefs.edit().putBoolean("search_include_cars", fragment.selectedFilters[1]).commit();
        fragment.prefs.edit().putBoolean("search_include_female", fragment.selectedFilters[2]).commit();
        fragment.prefs.edit().putBoolean("do_wallpaper_filter", true).commit();

        // Hosts other than WpcasaActivity, or a detached fragment, still get the saved preferences
        // but no refresh.
        if (fragment.getActivity() != null && fragment.getActivity() instanceof WpcasaActivity) {
            ((WpcasaActivity) fragment.getActivity()).showCategoryIfNeeded();
        }
        dialog.dismiss();
    }
}
