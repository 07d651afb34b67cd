/*
 * Supplies grid cells for the collection list owned by a CollectionFragment, reading items
 * straight from the fragment's collections list and loading thumbnails through the fragment's
 * imageLoader. Cells are recycled through a CollectionItemHolder kept in each view's tag. The
 * thumbnail height starts as match-parent and is changed by setThumbHeight, which replaces the
 * shared layout params and redraws the grid. columns is only a stored value that
 * GridLayoutListener reads to tell whether sizing has been done.
 */
package com.solvelin.wpcasa;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.wpcasa.util.Collection;
import com.solvelin.wpcasa.util.WallpaperUtils;

class CollectionAdapter extends BaseAdapter {
	
	public CollectionAdapter(CollectionFragment collectionFragment, Context context) {
		fragment = collectionFragment;
		inflater = LayoutInflater.from(context);
		thumbParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		resources = context.getResources();
	}

	/**
	 * Uses the localized time-ago string array to turn a publish date string into relative text.
	 */
	private String formatTimeAgo(String dateString){
		String[] ago = resources.getStringArray(R.array.text_array_time_ago);
		return WallpaperUtils.formatRelativeTime(ago, dateString);
	}

	public Collection getCollection(int position) {
		return fragment.collections.get(position);
	}

	public int getColumns() {
		return columns;
	}

	@Override
	public int getCount() {
		return fragment.collections.size();
	}

	@Override
	public Object getItem(int position) {
		return getCollection(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Collection collection = getCollection(position);
		CollectionItemHolder holder;
		// A new cell gets its holder built once and stored as its tag; a recycled cell reuses that
		// holder.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.collectiongrid_item_layout, null);
			holder = new CollectionItemHolder(this);
			holder.thumb = (ImageView) convertView.findViewById(R.id.CollectionItemImageView);
			holder.thumb.setLayoutParams(thumbParams);
			holder.title = (TextView) convertView.findViewById(R.id.CollectionItemTitleTextView);
			holder.pubTime = (TextView) convertView.findViewById(R.id.CollectionItemPubTimeTextView);		
			convertView.setTag(holder);
		}else
			holder = (CollectionItemHolder) convertView.getTag();
		// A recycled cell may still carry params from before setThumbHeight ran, so its params are
		// replaced when the height differs.
		if(holder.thumb.getLayoutParams().height != thumbHeight)
			holder.thumb.setLayoutParams(thumbParams);
		if(collection != null) {
			holder.title.setText(collection.getTitle());
			holder.pubTime.setText(formatTimeAgo(collection.getPublishedAt()));
			// The thumbnail address is built from the collection id, the fragment's thumbType and
			// the thumb version, so a new version gives a new address for the image loader.
			String imgUrl = String.format("http://media.example/thumb/collection/%s/%s/%s", collection.getId(), fragment.thumbType, collection.getThumbVersion());
			fragment.imageLoader.loadImage(imgUrl, holder.thumb);
		}
		return convertView;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
		// The width stays match-parent; each call makes a new params object, and
		// notifyDataSetChanged makes visible cells re-bind and pick it up.
		thumbParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, this.thumbHeight);
		notifyDataSetChanged();
	}

	final CollectionFragment fragment;
	private LayoutInflater inflater;
	private RelativeLayout.LayoutParams thumbParams;
	private int columns;
	private int thumbHeight;
	private Resources resources;
}
