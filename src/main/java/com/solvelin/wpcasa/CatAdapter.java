package com.solvelin.wpcasa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.wpcasa.lib.CatMessage;

import java.util.List;

/**
 * Category and drawer rows: the icon whose resource id a row holds in its count, the title and,
 * where the row layout has one, the subtitle.
 */
class CatAdapter extends ArrayAdapter<CatMessage> {
	final int resource;

	CatAdapter(Context context, int resource, List<CatMessage> messages) {
		super(context, resource, messages);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused; each row layout needs toptext and icon, while bottomtext is
			// optional.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		CatMessage message = getItem(position);
		TextView titleText = (TextView) convertView.findViewById(R.id.toptext);
		titleText.setText(message.getTitle());
		CatListActivity.setTitleSize(message, titleText);
		TextView subtitleText = (TextView) convertView.findViewById(R.id.bottomtext);
		if (subtitleText != null) {
			subtitleText.setText(message.getSubtitle());
		}
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(message.getIconResId());
		return convertView;
	}
}
