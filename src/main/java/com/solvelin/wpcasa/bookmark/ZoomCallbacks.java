package com.solvelin.wpcasa.bookmark;

/**
 * Callbacks for zoom loading state, path changes and scrolling.
 */
public interface ZoomCallbacks {
   public void setLoading(boolean l);
   public void onPathChanged(String path);
   public void setScrolling(boolean l);
}
