/*
 * Describes one drawer entry: a key reported on selection, an icon resource, and a title that can
 * change, as it does on login.
 */
package com.solvelin.wpcasa;

public class DrawerItem {

	public DrawerItem(String menuKey, int resIcon, String caption) {
		key = menuKey;
		iconRes = resIcon;
		title = caption;
		enabled = true;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getKey() {
		return key;
	}

	private String title;
	private int iconRes;
	private String key;
	@SuppressWarnings("unused")
	private boolean enabled;
}
