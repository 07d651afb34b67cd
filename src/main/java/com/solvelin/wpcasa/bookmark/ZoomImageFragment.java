/*
 * Shows one full-size image in a zoomable view and reports its state back to
 * BookmarkPreviewActivity. The item comes from the arguments through the overridden setArguments,
 * from setItem, or from saved state. onCreateView prepares a hidden ZoomImageView with a spinner.
 * onActivityCreated either asks for the next page, when the item has the id "-1", or starts the
 * image load once. The view then calls back through ZoomCallbacks: setImageReady reveals the
 * image, and onPathChanged handles a failed fetch.
 */
package com.solvelin.wpcasa.bookmark;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelin.image.ImageLoader;
import com.solvelin.image.ImageUtils;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.bookmarkutils.ThumbItem;

public class ZoomImageFragment  extends Fragment implements ZoomCallbacks
{
    /**
     * Keeps the image load from starting twice on one instance; onCreate resets it and it isn't
     * saved.
     */
    private boolean loaded;
    private TextView loadingText;
    /**
     * Becomes true once a "-1" item has asked for the next page; it is saved so that recreation
     * doesn't ask again.
     */
    private boolean loadNextPage;
    private ImageLoader loader;
    private ProgressBar progressBar;
    /**
     * setItem clears this, so an item saved in state doesn't overwrite one that was set directly.
     */
    private boolean restoreItem = true;
    private boolean shown = false;
    private ThumbItem item;
    private ZoomImageView zoomImageView;

    public ZoomImageFragment()
    {
    }
    
    public ZoomImageView getZoomImageView()
    {
    	return zoomImageView;
    }

    public static ZoomImageFragment newInstance(ThumbItem thumbItem)
    {
        ZoomImageFragment fragment = new ZoomImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("wpcasa_data", thumbItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onPathChanged(String path)
    {
        // fetch_null marks a failed fetch: the spinner is hidden, the loading text is shown and
        // the activity drops its cached file for this url.
        if(path.equals("fetch_null"))
        {
            if(loadingText != null)
                loadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if(getActivity() != null)
                ((BookmarkPreviewActivity)getActivity()).clearCachedFile(getItemUrl());
        }
    }
    
    /**
     * Calls getActivity without a null check, so it must run only while the fragment is attached.
     */
    public void setZoomedIn(boolean flag)
    {
        ((BookmarkPreviewActivity)getActivity()).setZoomMode(flag);
        shown = flag;
    }
    
    /**
     * Detaches the view from this fragment, so an image that arrives later no longer calls setImageReady.
     */
    public void release()
    {
    	// Leaves zoomImageView null, so setImageReady(true) and the load in onActivityCreated must
    	// not run until onCreateView creates the view again.
    	ImageUtils.recycleImageView(zoomImageView);
    	zoomImageView.setOnZoomImageStateChangeListener(null);
    	zoomImageView.setImageDrawable(null);
    	zoomImageView = null;
    }

    public void setItem(ThumbItem thumbItem)
    {
        item = thumbItem;
        restoreItem = false;
    }

    public void setImageReady(boolean flag)
    {
        // false is ignored; a ready image shows the view, then tells the activity to refresh this
        // item and drop its retry record.
        if(flag)
        {
            progressBar.setVisibility(View.INVISIBLE);
            zoomImageView.setVisibility(View.VISIBLE);
            if(getActivity() != null && item != null)
            {
                ((BookmarkPreviewActivity)getActivity()).refreshCurrent(item.getId(), false);
                ((BookmarkPreviewActivity)getActivity()).removeRetryRecord(item.getFullPath());
            }
        }
    }

    public String getItemId()
    {
        // Needs item to be set; getItemUrl instead returns an empty string when item is null.
        return item.getId();
    }

    public String getItemUrl()
    {
        String url = "";
        if(item != null)
            url = item.getFullPath();
        return url;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        if(item != null)
            if(item.getId().equals("-1"))
            {
                if(!loadNextPage)
                {
                    ((BookmarkPreviewActivity)getActivity()).loadNextPage();
                    loadNextPage = true;
                }
            } else
            if(!loaded)
            {
                loaded = true;
                loader = ((BookmarkPreviewActivity)getActivity()).getImageLoader();
                loader.loadImage(item.getFullPath(), zoomImageView);
            }
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        loaded = false;
        loadNextPage = false;
        if(bundle != null)
        {
            // restoreItem stays true unless setItem ran first, so a saved item replaces only one
            // that came from the arguments.
            if(restoreItem)
                item = (ThumbItem)bundle.getSerializable("wpcasa_data");
            loadNextPage = bundle.getBoolean("load_next_page");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
    	View v = inflater.inflate(R.layout.fragment_zoomimage_layout, container, false);
        progressBar = (ProgressBar)v.findViewById(R.id.ZoomImageProgressbar);
        progressBar.setVisibility(View.VISIBLE);
        zoomImageView = (ZoomImageView)v.findViewById(R.id.ZoomImageView);
        // Keeps the view hidden until setImageReady(true) reveals it.
        zoomImageView.setType(1);
        zoomImageView.setInitialized(false);
        zoomImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        zoomImageView.setOnZoomImageStateChangeListener(this);
        zoomImageView.setVisibility(View.INVISIBLE);
        loadingText = (TextView)v.findViewById(R.id.ZoomImageLoadTextView);
        loadingText.setVisibility(View.INVISIBLE);
        return v;
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("wpcasa_data", item);
        bundle.putBoolean("load_next_page", loadNextPage);
    }

    public void setArguments(Bundle bundle)
    {
        super.setArguments(bundle);
        item = (ThumbItem)bundle.get("wpcasa_data");
    }
}
