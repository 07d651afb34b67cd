/*
 * Receives a loaded item list, which may be null, with its list id and type.
 */
package com.solvelin.wpcasa.bookmarkutils;

import java.util.ArrayList;

public interface ResultListener
{
	public void onResult(int listId, int listType, ArrayList<? extends ThumbItem> items);
}
