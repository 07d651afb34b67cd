/*
 * Handles a pick in the action bar root category list. It cancels the running thumbnail load when
 * the position differs from previousPos, saves the position to preferences, and maps it to a
 * category ID from the id_rootcat array. When the position differs from currentPos it also resets
 * the grid and paging, then it rebuilds the menu and the grid.
 */
package com.solvelin.wpcasa;

import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;

class RootCategoryNavigationListener implements ActionBar.OnNavigationListener {
    final NewThumbListActivity activity;

    RootCategoryNavigationListener(NewThumbListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (activity.previousPos != itemPosition) {
            AsyncTask lastTask = activity.thumbLoader.getTask();
            if (lastTask != null) {
                lastTask.cancel(true);
            }
        }

        // The array needs an entry for every navigation position, or the lookup below throws.
        String[] configIds = activity.getResources().getStringArray(R.array.id_rootcat);

        activity.prefs.edit().putInt("last_visited_root_cat", itemPosition).commit();
        if (activity.thumbCatId != null && activity.thumbCatId.equals("by_date")) {
            activity.prefs.edit().putInt("last_visited_root_cat999", itemPosition).commit();
        }
        activity.catId = configIds[itemPosition];
        if (activity.gridFragment != null && activity.currentPos != itemPosition) {
            Log.e("NewThumbListActivity", "fragment reset");
            activity.gridFragment.resetGrid();

            activity.page = 1;
            activity.pageHistory.clear();
        }
        activity.currentPos = itemPosition;
        ActivityCompat.invalidateOptionsMenu(activity);
        activity.setUpGrid();
        return true;
    }
}
