/*
 * Runs the contextual action mode for selecting and deleting uploaded thumbnails, sending each
 * menu action to the grid fragment the activity finds. Creating the mode stores it on the
 * activity. Destroying it turns off multi-select, which clears the selection. A delete finishes
 * the mode only when a request was sent.
 */
package com.solvelin.wpcasa.bookmark;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.wpcasa.R;

class UploadActionCallback implements ActionMode.Callback {
	final UploadWallpaperActivity activity;

	UploadActionCallback(UploadWallpaperActivity act) {
		activity = act;	
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem itm) {
		boolean handled = false;
		int id = itm.getItemId();
		if (id == R.id.action_context_selectall) {
			ThumbGridFragment fragment = activity.findGridFragment();
			if (fragment != null) {
				fragment.selectAllItems();
			}
			handled = true;
		} else if (id == R.id.action_context_delete) {
			// Only marks the item handled; the actual delete runs from the popup_delete item.
			handled = true;
		} else if (itm.getItemId() == R.id.popup_delete) {
			ThumbGridFragment fragment = activity.findGridFragment();
			if (fragment != null) {
				// deleteSelected builds its request before finish, so the selection cleared in
				// onDestroyActionMode is no longer needed; an empty selection keeps the mode open.
				if (fragment.deleteSelected()) {
					mode.finish();
				}
			}
			handled = true;
		} else if (itm.getItemId() == R.id.popup_cancel) {
			ThumbGridFragment fragment = activity.findGridFragment();
			if (fragment != null) {
				// Cancel empties the selection but leaves the action mode open.
				fragment.clearSelection();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.upload_context_menu, menu); 
		mode.setTitle(R.string.text_title_deleteuploadimages);
		activity.actionMode = mode;
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		ThumbGridFragment fragment = activity.findGridFragment();
		if (fragment != null) {
			fragment.setMultiSelect(false);
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {			
		// The menu is left unchanged after creation.
		return false;
	}
	
}
