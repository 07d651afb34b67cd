/*
 * Callers set the id and flags, then start the thread. run calls activity.loadCats off the UI
 * thread and sends this loader as msg.obj with what 0.
 */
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
	boolean byDate;
	boolean byColor;
	boolean bySearch;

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

	void setByDate(boolean byDate) {
		this.byDate = byDate;
	}

	void setByColor(boolean byColor) {
		this.byColor = byColor;
	}

	void setBySearch(boolean bySearch) {
		this.bySearch = bySearch;
	}

	@Override
	public void run() {
		activity.loadCats(catId, byDate, byColor, bySearch);
		// The handler reads catId, refresh and the three filter flags from this object, so they
		// must not change after start.
		handler.sendMessage(handler.obtainMessage(0, this));
	}
}
