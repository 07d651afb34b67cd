/*
 * Receives the grid's scroll position as the first visible item index divided by 50.
 */
package com.solvelin.wpcasa.bookmark;

public interface ScrollOffsetListener {
	void onScrollOffset(int offset);
}
