/*
 * Gives ProfileFragment's ViewPager up to four grid tabs, for likes, comments, uploads and crops,
 * built from a Profile's counts. rebuildTabs creates one ProfileGridFragment per category, with a
 * title, a paged API URL and the preview class in its arguments. It keeps only categories with a
 * positive count and orders them by count, highest first, in the list that getCount, getItem and
 * getPageTitle read. As the page change listener, onPageSelected stores the selected tab's API URL
 * in the default preferences and turns random mode off. The caller must call notifyDataSetChanged
 * after rebuildTabs.
 */
package com.solvelin.wpcasa.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.commentmodel.Profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

class ProfilePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * The owning fragment supplies the strings, userId, previewClass and the activity for
     * preferences.
     */
    final ProfileFragment fragment;

    LinkedList<ProfileGridFragment> fragments = new LinkedList<ProfileGridFragment>();

    public ProfilePagerAdapter(ProfileFragment profileFragment,
                               FragmentManager fragmentManager) {
        super(fragmentManager);
        fragment = profileFragment;
    }

    private void addSortedFragments(Map<ProfileGridFragment, Integer> unsorted, LinkedList<ProfileGridFragment> fragments) {

        // The entries are copied into a list because a HashMap has no order. Tabs with equal
        // counts come out in map iteration order, which is not fixed.
        List<Entry<ProfileGridFragment, Integer>> list = new LinkedList<Entry<ProfileGridFragment, Integer>>(unsorted.entrySet());

        Collections.sort(list, new EntryValueComparator(this));

        // Sorted ascending; adding each to the front puts the highest count first.
        for (Entry<ProfileGridFragment, Integer> entry : list) {
            fragments.addFirst(entry.getKey());
        }
    }

    public void rebuildTabs(Profile profile) {

        if (fragments != null) {
            // The list is cleared rather than replaced, so the adapter keeps reading the same list
            // object.
            fragments.clear();
        }

        ProfileGridFragment likesFragment = new ProfileGridFragment();
        ProfileGridFragment commentsFragment = new ProfileGridFragment();
        ProfileGridFragment uploadsFragment = new ProfileGridFragment();
        ProfileGridFragment cropsFragment = new ProfileGridFragment();

        Bundle likeData = new Bundle();
        Bundle commentData = new Bundle();
        Bundle uploadData = new Bundle();
        Bundle cropData = new Bundle();

        // The counts arrive as strings; a null or non-numeric value makes parseInt throw
        // NumberFormatException before any tab is built.
        int likeCount = Integer.parseInt(profile.getLikeCount());
        int uploadCount = Integer.parseInt(profile.getUploadCount());
        int commentCount = Integer.parseInt(profile.getCommentCount());
        int cropCount = Integer.parseInt(profile.getCropCount());

        // Each title is the category label followed by its count, e.g. the likes label plus "
        // (5)".
        likeData.putString("tab_title", fragment.getString(R.string.profile_tab_likes) + " (" + (likeCount) + ")");

        commentData.putString("tab_title", fragment.getString(R.string.profile_tab_comments)
                + " (" + (commentCount) + ")");

        uploadData.putString("tab_title", fragment.getString(R.string.profile_tab_uploads)
                + " (" + (uploadCount) + ")");

        cropData.putString("tab_title", fragment.getString(R.string.profile_tab_crops)
                + " (" + (cropCount) + ")");

        // Only the user id is filled in; the page slot gets the literal "%1s", e.g.
        // "user_id=42&page=%1s", so the stored URL can be formatted again with a page number.
        likeData.putString("api_url", String.format("http://cdn.api.photo-gallery.example/community/get_bookmark?user_id=%s&page=%s", fragment.userId, "%1s"));

        commentData.putString("api_url", String.format("http://cdn.api.photo-gallery.example/community/get_comment?user_id=%s&page=%s", fragment.userId, "%1s"));

        uploadData.putString("api_url", String.format("http://cdn.api.photo-gallery.example/community/get_item?user_id=%s&page=%s", fragment.userId, "%1s"));

        cropData.putString("api_url", String.format("http://api.photo-gallery.example/community/get_crop?user_id=%s&page=%s", fragment.userId, "%1s"));

        likeData.putString("preview_class", fragment.previewClass);

        commentData.putString("preview_class", fragment.previewClass);

        uploadData.putString("preview_class", fragment.previewClass);

        cropData.putString("preview_class", fragment.previewClass);

        likesFragment.setArguments(likeData);
        commentsFragment.setArguments(commentData);
        uploadsFragment.setArguments(uploadData);
        cropsFragment.setArguments(cropData);


        Map<ProfileGridFragment, Integer> tabs = new HashMap<ProfileGridFragment, Integer>();

        // A count of zero or less gets no tab. If all four are zero, the list is empty and
        // getCount returns 0.
        if (likeCount > 0) {
            tabs.put(likesFragment, likeCount);
        }

        if (commentCount > 0) {
            tabs.put(commentsFragment, commentCount);
        }

        if (uploadCount > 0) {
            tabs.put(uploadsFragment, uploadCount);
        }

        if (cropCount > 0) {
            tabs.put(cropsFragment, cropCount);
        }

        addSortedFragments(tabs, fragments);

    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTabTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // The size check matters because ProfileFragment calls this with position 0 even when no
        // tab was built. Any other position must be below the list size.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());

        if (fragments.size() > 0) {
            ProfileGridFragment currentFragment = fragments.get(position);
            String cacheUrl = currentFragment.getApiUrl();
            // Each edit is committed on its own, so both values are written before this method
            // returns.
            sharedPreferences.edit().putString("_cache_url", cacheUrl).commit();
            Log.i("dump","cacheURL"+cacheUrl);
            sharedPreferences.edit().putBoolean("_random_mode", false).commit();
        }
    }
}
