/*
 * Binds the category list held by CategoryListFragment to either a grid cell or a list row. It
 * reads the fragment's fields directly for the data, the current level and ids, the grid or list
 * choice, the shared image loader and the grid cell size. getView uses the grid layout only when
 * grid mode is on and the level is not 0. It then builds a title and picks one of three images: a
 * bundled drawable, a solid colour swatch, or a remote thumbnail handed to the fragment's
 * ImageLoader. The special ids by_date, by_color, by_search and by_search_day change titles, icons
 * and image paths.
 */
package com.solvelin.wpcasa;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.wpcasa.util.Category;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

class CategoryAdapter extends BaseAdapter {
	
	final CategoryListFragment fragment;

	CategoryAdapter(CategoryListFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Looks up a drawable named ic_cat_ plus the given name in the app package, so name "12"
	 * searches ic_cat_12. getIdentifier yields 0 when no such drawable exists, and callers treat 0
	 * as "no bundled icon" and fall back to a colour or remote image.
	 */
	private int getIconResId(String name) {
		String iconId = "ic_cat_" + name;
		return fragment.getResources().getIdentifier(iconId, "drawable",
				fragment.getActivity().getPackageName());
	}
	
	/**
	 * Reads straight from the fragment's list, so the adapter always shows whatever list the
	 * fragment currently holds; an index outside the list throws from ArrayList.get.
	 */
	public Category getCategory(int index) {
		return fragment.categories.get(index);
	}

	@Override
	public int getCount() {
		return fragment.categories.size();
	}

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Category category = getCategory(position);

		// Grid cells are used only below the root level; level 0 always renders list rows whatever
		// useGrid says.
		if (fragment.useGrid && (fragment.curLevel != 0)) {
			GridItemHolder holder;

			// The tag type check means a recycled view built by the list branch is discarded and a
			// grid cell is inflated, instead of being cast to the wrong holder.
			if ((null != view) && (view.getTag() instanceof GridItemHolder)) {
				holder = (GridItemHolder) view.getTag();
			} else {
				holder = new GridItemHolder(this);

				view = LayoutInflater.from(fragment.getActivity()).inflate(
						R.layout.catgrid_item_layout, null);
				holder.icon = (ImageView) view
						.findViewById(R.id.CatGridItemImageView);
				holder.icon.setLayoutParams(fragment.gridItemLayoutParams);
				
				holder.title = (TextView) view
						.findViewById(R.id.CatGridItemTitleTextView);
				holder.count = (TextView) view
						.findViewById(R.id.CatGridItemCountTextView);

				view.setTag(holder);
			}

			// The count view is always hidden in grid cells; the item count is appended to the
			// title instead.
			holder.count.setVisibility(View.GONE);
			if (null != category) {
				String catName = category.getName();
				if (!TextUtils.isEmpty(category.getLabel())) {
					catName = category.getLabel();
				} else if (fragment.curCatId.equals("by_color")) {
					catName = category.getName().toUpperCase(Locale.US);
				}

				// Appends the count to the title except on the main menu (current id "0"), e.g.
				// name "Cars" with count "12" becomes "Cars (12)".
				if ((!TextUtils.isEmpty(category.getItemCount()))
						&& !fragment.curCatId.equals("0")) {
					catName += " (" + category.getItemCount() + ")";
				}
				holder.title.setText(catName);

				int iconResId = 0;
				// Only the first cell of a sub-level under the main root gets a bundled icon. That
				// row is the "all" entry that onCategoriesLoaded prepends with the current id, so
				// the lookup is ic_cat_ plus that id. Dated, colour and search lists never use
				// bundled icons.
				if ((fragment.curLevel != 0) && (position == 0)
						&& fragment.rootCatId.equals("0")
						&& !fragment.curCatId.equals("by_date")
						&& !fragment.curCatId.equals("by_color")
						&& !fragment.curCatId.equals("by_search")
						&& !fragment.curCatId.equals("by_search_day")) {
					iconResId = getIconResId(category.getId());
				}

				if (0 == iconResId) {
					holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

					// Colour categories carry a hex code as their name, so "ff0000" is parsed as
					// "#ff0000" and shown as a flat swatch instead of a downloaded image.
					if (fragment.curCatId.equals("by_color")) {
						holder.icon.setPadding(0, 0, 0, 0);
						int color = Color.parseColor("#" + category.getName());
						holder.icon.setImageDrawable(new ColorDrawable(color));
					} else if (fragment.curCatId.equals("by_search")) {
						holder.icon.setImageResource(R.drawable.ic_cat_dummy);
					} else {
						String imageUrl;

						if (fragment.curCatId.equals("by_date")) {
							imageUrl = String
									.format("http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/by_date/%s/%s.jpg",
											fragment.rootCatId, category.getName());
						} else {
							imageUrl = String
									.format("http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/%s.jpg",
											category.getId());
						}

						// Padding goes back to 0 because a recycled cell may still carry the 30px
						// padding set for a bundled icon.
						holder.icon.setPadding(0, 0, 0, 0);
						fragment.imageLoader.loadImage(imageUrl, holder.icon);
					}
				} else {
					// The first cell keeps its icon at natural size; other cells scale the icon to
					// fit.
					if (0 == position) {
						holder.icon.setScaleType(ImageView.ScaleType.CENTER);
					} else {
						holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					holder.icon.setPadding(30, 30, 30, 30);
					holder.icon.setImageResource(iconResId);
				}
			}
		} else {
			ThumbViewHolder holder;

			// Same tag type check as the grid branch, so a recycled grid cell is never reused as a
			// list row.
			if ((null != view) && (view.getTag() instanceof ThumbViewHolder)) {
				holder = (ThumbViewHolder) view.getTag();
			} else {
				holder = new ThumbViewHolder(this);

				view = LayoutInflater.from(fragment.getActivity()).inflate(
						R.layout.catlist_item_layout, null);
				holder.container = (RelativeLayout) view
						.findViewById(R.id.CatItemRelLayout);
				holder.thumb = (ImageView) view
						.findViewById(R.id.CatItemImageView);
				holder.title = (TextView) view
						.findViewById(R.id.CatItemTitleTextView);
				holder.subtitle = (TextView) view
						.findViewById(R.id.CatItemSubTitleTextView);
				holder.timestamp = (TextView) view
						.findViewById(R.id.CatItemCountTextView);

				view.setTag(holder);
			}

			// reset the container
			holder.container.setBackgroundResource(R.drawable.catlist_3);
			if (null != category) {
				String catName = category.getName();
				// Dated lists show only the label, with the first row marked as the recent one
				// (label + " - " + recent text + "!"). Search lists also show only the label.
				// Other labelled rows show the label then the name, so "Top" and "Cars" give "Top
				// Cars". Unlabelled colour rows show the hex name in upper case.
				if (!TextUtils.isEmpty(category.getLabel())) {
					if (fragment.curCatId.equals("by_date")) {
						if (position == 0) {
							catName = category.getLabel() + " - "
									+ fragment.getString(R.string.recent_button) + "!";
						} else {
							catName = category.getLabel();
						}
					} else {
						if (fragment.curCatId.equals("by_search")) {
							catName = category.getLabel();
						} else {
							catName = category.getLabel() + " " + catName;
						}
					}
				} else if (fragment.curCatId.equals("by_color")) {
					catName = category.getName().toUpperCase(Locale.US);
				}

				holder.title.setText(catName);

				String subTitle = category.getSubtitle();
				// The count text is hidden on the main menu and on the search list, whose rows
				// carry day counts rather than item counts.
				if (fragment.curCatId.equals("0")
						|| fragment.curCatId.equals("by_search")) {
					holder.timestamp.setVisibility(View.GONE);
				} else {
					holder.timestamp.setVisibility(View.VISIBLE);
					holder.timestamp.setText(category.getItemCount());
				}

				// The title is limited to one line when a subtitle shares the row, and to two
				// lines otherwise.
				if (!TextUtils.isEmpty(subTitle)) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(subTitle);
					holder.title.setMaxLines(1);
				} else {
					holder.subtitle.setVisibility(View.GONE);
					holder.title.setMaxLines(2);
				}

				int iconResId = 0;
				// On the root list, the first rootCatItemCount rows are the built-in entries added
				// by onCategoriesLoaded. Their id is a drawable resource id stored as text, so
				// parsing it yields the icon directly, and those rows get the catlist_2
				// background. The reset above stops recycled rows keeping that background. Later
				// rows on the main menu look up ic_cat_ plus their id.
				if (fragment.curLevel == 0) {
					if (fragment.curCatId.equals(fragment.rootCatId)) {
						if (position < fragment.rootCatItemCount) {
							iconResId = Integer.parseInt(category.getId());
							holder.container
									.setBackgroundResource(R.drawable.catlist_2);
						} else if (fragment.curCatId.equals("0")) {
							// for main menu
							iconResId = getIconResId(category.getId());
						}
					}
				} else {
					if ((position == 0) && fragment.rootCatId.equals("0")
							&& !fragment.curCatId.equals("by_date")
							&& !fragment.curCatId.equals("by_color")
							&& !fragment.curCatId.equals("by_search")
							&& !fragment.curCatId.equals("by_search_day")) {
						iconResId = getIconResId(category.getId());
					}
				}

				if (0 == iconResId) {
					if (fragment.curCatId.equals("by_color")) {
						holder.thumb.setPadding(0, 0, 0, 0);
						int color = Color.parseColor("#" + category.getName());
						holder.thumb
								.setImageDrawable(new ColorDrawable(color));
					} else if (fragment.curCatId.equals("by_search")) {
						holder.thumb.setImageResource(R.drawable.ic_cat_dummy);
					} else {
						String imageUrl;
						if (fragment.curCatId.equals("by_date")) {
							imageUrl = String
									.format("http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/by_date/%s/%s.jpg",
											fragment.rootCatId, category.getName());
						} else if (fragment.curCatId.equals("by_search_day")) {
							// For a search period row the id becomes an image file name. It is
							// lower-cased and URL-encoded, plus signs and whitespace runs become
							// underscores, apostrophes are dropped and repeated underscores
							// collapse. For example, "Blue  Sky" encodes to "blue++sky", then
							// becomes "blue__sky" and finally "blue_sky".
							String encString = null;
							try {
								encString = URLEncoder.encode(
										category.getId().toLowerCase(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							imageUrl = String
									.format("http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/by_search/%s.jpg",
											encString
													.replace("+", "_")
													.replaceAll("\'s", "")
													.replace("\'", "")
													.replaceAll("\\s+", "_")
													.replaceAll("\\_+", "_"));
						} else {
							imageUrl = String
									.format("http://cdn.imagehost.example/uploads/categories/thumbs/mobi1/%s.jpg",
											category.getId());
						}

						holder.thumb.setPadding(0, 0, 0, 0);
						fragment.imageLoader.loadImage(imageUrl, holder.thumb);
					}
				} else {
					// Bundled icons get 10px padding in list rows; the colour and remote branches
					// reset it to 0 because rows are recycled.
					holder.thumb.setPadding(10, 10, 10, 10);
					holder.thumb.setImageResource(iconResId);
				}
			}
		}

		// Returns the recycled view when its holder type matched, otherwise the newly inflated
		// one.
		return view;
	}
}
