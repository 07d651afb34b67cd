/*
 * Grid adapter that reads its data straight from the owning fragment's items list, so its count
 * and items always match that list at call time, and the fragment must notify it after each
 * change. Each cell is inflated once, given a holder and the fragment's current layout params, and
 * then its thumbnail is loaded by the fragment's image loader.
 */
package com.solvelin.wpcasa.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;

class ProfileGridAdapter extends BaseAdapter{

	final ProfileGridFragment fragment;
	
	ProfileGridAdapter(ProfileGridFragment f){
		fragment = f;
	}
	
	/**
	 * position must be within the fragment's current list size.
	 */
	public ThumbItem getItemAt(int p){
		return fragment.items.get(p);
	}

	@Override
	public int getCount() {
		return fragment.items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A cell is inflated only when none is recycled; its size comes from the fragment's layout
		// params at that moment.
		if(convertView==null){
			convertView = LayoutInflater.
						  from(fragment.getActivity()).
						  	inflate(R.layout.grid_item_layout, null);
			convertView.setTag(
			  new GridItemHolder(this));			
			
			((GridItemHolder)convertView.getTag()).
				imageView = (ImageView)convertView.findViewById(R.id.GridImageView);
			
			((GridItemHolder)convertView.getTag()).
				imageView.setLayoutParams(fragment.itemLayoutParams);
		}
				
		ThumbItem item = getItemAt(position);
		// Every bind requests the thumbnail, so a recycled image view is pointed at the new item's
		// path.
		fragment.imageLoader.loadImage(item.getThumbPath(), ((GridItemHolder)convertView.getTag()).imageView);
		
		return convertView;
	}
	

}
