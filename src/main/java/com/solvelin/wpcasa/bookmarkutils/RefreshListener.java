/*
 * Single-method callback that is told data has been refreshed.
 */
package com.solvelin.wpcasa.bookmarkutils;

public interface RefreshListener
{
	public void onRefresh();
}
