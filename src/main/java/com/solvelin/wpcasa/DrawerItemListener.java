/*
 * Receives the key of the drawer entry the user tapped.
 */
package com.solvelin.wpcasa;

public interface DrawerItemListener {
	void onMenuItemSelected(String key);	
}
