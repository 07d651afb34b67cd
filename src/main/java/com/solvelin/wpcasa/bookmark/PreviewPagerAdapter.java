/*
 * Pages through the wallpaper list owned by BookmarkPreviewActivity, one ZoomImageFragment per
 * entry, and keeps the activity's pager pointed at the current page's zoom view.
 */
package com.solvelin.wpcasa.bookmark;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

class PreviewPagerAdapter extends FragmentStatePagerAdapter
{
	final BookmarkPreviewActivity activity;

	public void destroyItem(ViewGroup container, int position, Object object)
	{
	    ((ZoomImageFragment) object).release();
		// The fragment frees its own resources first, and then the state adapter saves and removes
		// it.
		super.destroyItem(container, position, object);
	}

	public int getCount()
	{
		return activity.wallpapers.size();
	}

	public Fragment getItem(int pos)
	{
		return ZoomImageFragment.newInstance(activity.wallpapers.get(pos));
	}

	public int getItemPosition(Object object)
	{
		int pos = 0;

		if (object instanceof ZoomImageFragment) {
			String itemId = ((ZoomImageFragment) object).getItemId();
			String itemUrl = ((ZoomImageFragment) object).getItemUrl();

			// POSITION_NONE makes the pager destroy and recreate this page on the next
			// notifyDataSetChanged. That happens for the placeholder id "-1", when isShown() is
			// true, or when the page's url is in the activity's retry record.
			if (itemId.equals("-1") || ((ZoomImageFragment) object).isShown()
					|| activity.retryRecord.contains(itemUrl)) {
				pos = POSITION_NONE;
			} else {
				pos = super.getItemPosition(object);
			}
		} else {
			pos = super.getItemPosition(object);
		}

		return pos;
	}

	public PreviewPagerAdapter(BookmarkPreviewActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	public Object instantiateItem(ViewGroup container, int position)
	{
		// The super call may return a fragment restored from saved state instead of one from
		// getItem, so the current entry is bound again.
		ZoomImageFragment f = (ZoomImageFragment) super.instantiateItem(container, position);
		f.setItem(activity.wallpapers.get(position));
		return f;
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		if (object instanceof ZoomImageFragment) {
			ZoomImageView v = ((ZoomImageFragment) object).getZoomImageView();
			activity.imagePager.setZoomImageView(v);
		}
	}
}
