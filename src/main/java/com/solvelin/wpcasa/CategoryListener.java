/*
 * Callback that receives a load id with its categories, or null on failure.
 */
package com.solvelin.wpcasa;

import com.solvelin.wpcasa.util.Category;

import java.util.ArrayList;

public interface CategoryListener {
	void onCategoriesLoaded(String loadId, ArrayList<Category> categories);
}
