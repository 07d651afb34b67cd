package com.solvelin.wpcasa.bookmark;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;

/**
 * Reads the list, the selection and the mode directly from the fragment. Call notify after
 * changing any of them.
 */
class ThumbAdapter extends BaseAdapter {
	final ThumbGridFragment fragment;
	private int itemHeight;
	private AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

	public ThumbAdapter(ThumbGridFragment frag) {
		super();
		fragment = frag;
	}

	public ThumbItem getBookmark(int position) {
		return fragment.items.get(position);
	}		

	/**
	 * Equal heights return early, so repeated calls do not trigger a redraw.
	 */
	public void setItemHeight(int height) {
		if (itemHeight == height) {
			return;
		}
		itemHeight = height;
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fragment.items.size();
	}

	@Override
	public Object getItem(int position) {
		return getBookmark(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions. The selection is keyed by position too, so a reload that shifts
		// positions breaks the selection.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid
		// unnecessary calls
		// to findViewById() on each cell.
		ThumbViewHolder holder;
		// When convertView is not null, we can reuse it directly, there is
		// no need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by the GridView is null.
		if (convertView == null) {
			holder = new ThumbViewHolder(this);
			convertView = fragment.inflater.inflate(R.layout.grid_item_layout, null);
			convertView.setLayoutParams(itemLayoutParams);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.GridImageView);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.GridCheckbox);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the ImageView
			// and the CheckBox.
			holder = (ThumbViewHolder) convertView.getTag();
		}
		// Load the thumbnail of the item into the cell:
		ThumbItem item = getBookmark(position);
		// A recycled cell may keep the height from an earlier column setting. It gets the current
		// parameters here.
		ViewGroup.LayoutParams params = convertView.getLayoutParams();
		if (params.height != itemHeight) {
			convertView.setLayoutParams(itemLayoutParams);
		}
		fragment.imageLoader.loadImage(item.getThumbPath(), holder.thumbnail);
		if (fragment.multiSelect) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The check state must be set in both branches, because recycled views carry the old
			// state.
			if (fragment.selectedItems.get(position) != null) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			// Uses INVISIBLE rather than GONE, so the cell layout does not shift when entering
			// multi-select.
			holder.checkBox.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}		
}
