package com.solvelin.wpcasa;

/**
 * Callback for list items: a tag that was chosen, or an image that was picked.
 */
public interface ItemActionListener {

	/**
	 * 廣播selected event.
	 */
	void onTagSelected(String tags);

	/**
	 * Broadcast picked event.
	 * @param id image id。
	 * @param title post title.
	 * @param tags 所有標籤。
	 * @param thumbVer thumbnail的版本號。
	 */
	void onItemPicked(String id, String title, String tags, String thumbVer);
}
