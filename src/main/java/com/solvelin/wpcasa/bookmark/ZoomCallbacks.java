package com.solvelin.wpcasa.bookmark;

/**
 * Callbacks for the zoom state, path changes and an image that has become displayable.
 */
public interface ZoomCallbacks {
   public void setZoomedIn(boolean zoomedIn);
   public void onPathChanged(String path);
   public void setImageReady(boolean ready);
}
