package com.solvelin.wpcasa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.wpcasa.lib.CatMessage;

/**
 * Category rows: the icon whose resource id a row holds in its count, the title and the subtitle.
 */
class CatAdapter extends ArrayAdapter<CatMessage> {

	CatAdapter(Context context) {
		super(context, R.layout.cat_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.cat_list_item, parent, false);
		}
		CatMessage message = getItem(position);
		TextView titleText = (TextView) convertView.findViewById(R.id.toptext);
		titleText.setText(message.getTitle());
		CatListActivity.setTitleSize(message, titleText);
		((TextView) convertView.findViewById(R.id.bottomtext)).setText(message.getSubtitle());
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(message.getCount());
		return convertView;
	}
}
