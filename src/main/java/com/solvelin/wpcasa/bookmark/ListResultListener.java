package com.solvelin.wpcasa.bookmark;

import com.solvelin.wpcasa.bookmarkutils.ThumbItem;

import java.util.ArrayList;

/**
 * Receives the list for the given index; the list may be empty.
 */
public interface ListResultListener {
   public abstract void onListResult(int index,ArrayList<ThumbItem> result);

}
