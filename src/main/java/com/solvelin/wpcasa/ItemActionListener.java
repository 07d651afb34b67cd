package com.solvelin.wpcasa;

/**
 * Callback for category list rows: the editor's collection that was chosen, or a category that was
 * picked.
 */
public interface ItemActionListener {

	/**
	 * 廣播selected event.
	 * @param title the collection row's title.
	 */
	void onTagSelected(String title);

	/**
	 * Broadcast picked event.
	 * @param id category id。
	 * @param title category title.
	 * @param itemCount the category's item count.
	 * @param subcategory the category's subcategory list, or empty to load it by id.
	 */
	void onItemPicked(String id, String title, String itemCount, String subcategory);
}
