package com.solvelin.wpcasa;

import android.os.Handler;

/**
 * Loads one category list into the activity off the UI thread and then tells its handler.
 */
class CatListLoader extends Thread {
	final CatListActivity activity;
	final Handler handler;
	String catId;
	boolean refresh;
	boolean pickedFromSearch;
	boolean flagged;
	boolean hidden;
	boolean locked;

	CatListLoader(CatListActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void setCatId(String catId) {
		this.catId = catId;
	}

	void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	void setPickedFromSearch(boolean pickedFromSearch) {
		this.pickedFromSearch = pickedFromSearch;
	}

	void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public void run() {
		activity.loadCats(catId, flagged, hidden, locked);
		handler.sendMessage(handler.obtainMessage(0, this));
	}
}
