/*
 * Supplies navigation drawer rows from the owning NavigationDrawerFragment's items list rather
 * than from the ArrayAdapter's own storage. That is why getCount is overridden to return that
 * list's size.
 */
package com.solvelin.wpcasa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class DrawerAdapter extends ArrayAdapter<DrawerItem> {

	public DrawerAdapter(NavigationDrawerFragment navigationDrawerFragment,
			Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		owner = navigationDrawerFragment;
	}

	@Override
	public int getCount() {
		// The fragment changes its list in place, so the count is read on each call.
		return owner.items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.drawer_list_item, null);
		}
		
		// Every row, new or recycled, is filled with its item's title and icon and given the same
		// background.
		DrawerItem item = owner.items.get(position);
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon);
		TextView titleTextView = (TextView) convertView.findViewById(R.id.toptext);
		titleTextView.setText(item.getTitle());
		iconImageView.setImageResource(item.getIconRes());
		convertView.setBackgroundResource(R.drawable.catlist_3);
		return convertView;
	}

	final NavigationDrawerFragment owner;
}
