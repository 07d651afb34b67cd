/*
 * Spinner adapter for the action bar navigation list, backed by a string array. The closed view
 * sets the activity's title only when gridCategory is 10, and shows the item as a subtitle that is
 * hidden when empty. The drop-down rows show just the item text. Items and IDs are plain
 * positions, and data observers are not kept, so the spinner is never told of changes.
 */
package com.solvelin.wpcasa;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

class NavigationSpinnerAdapter implements SpinnerAdapter {
    private String[] items;
    final NewThumbListActivity activity;

    public NavigationSpinnerAdapter(NewThumbListActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup container) {
        // Reuses a recycled row when one is passed in; otherwise it inflates a new one.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.navigation_list_dropdown_item, container, false);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(items[position]);
        return view;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.navigation_list_item, container, false);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        // For any other category the title is left as inflated, or as the recycled view last had
        // it.
        switch (activity.gridCategory) {
            case 10: {
                title.setText(activity.title);
                break;
            }
            default: {
            }
        }
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(items[position]);
        // An empty item such as "" collapses the subtitle with GONE, so it takes no space.
        subtitle.setVisibility("".equals(subtitle.getText()) ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when items has length zero.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }
}
