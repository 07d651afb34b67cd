/*
 * Lets the grid report entering selection mode and the current number of selected items.
 */
package com.solvelin.wpcasa.bookmark;

public interface SelectionListener {
	void setSelectionMode(int mode);
	void updateSelectionCount(int selectedCount);
}
