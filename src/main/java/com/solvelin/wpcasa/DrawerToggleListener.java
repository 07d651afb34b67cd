package com.solvelin.wpcasa;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * The drawer toggle of WpcasaActivity (given twice, as the screen and as the host): the menu is redrawn when the drawer opens or closes.
 */
class DrawerToggleListener extends ActionBarDrawerToggle {
	final ActionBarActivity activity;
	final int drawerImageRes;

	DrawerToggleListener(ActionBarActivity activity, Activity host, DrawerLayout drawerLayout,
			int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(host, drawerLayout, drawerImageRes, openDrawerContentDescRes,
				closeDrawerContentDescRes);
		this.activity = activity;
		this.drawerImageRes = drawerImageRes;
	}

	@Override
	public void syncState() {
		super.syncState();
		// After super, so the support action bar shows the same indicator.
		showIndicator();
	}

	@Override
	public void setDrawerIndicatorEnabled(boolean enable) {
		super.setDrawerIndicatorEnabled(enable);
		showIndicator();
	}

	/** The v4 toggle draws on the framework action bar; these screens have the support one. */
	private void showIndicator() {
		// A resource of 0 restores the theme's default up indicator.
		activity.getSupportActionBar().setHomeAsUpIndicator(isDrawerIndicatorEnabled() ? drawerImageRes : 0);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		// The menu is rebuilt, so its items can follow the drawer's state.
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// Same rebuild as on closing.
		activity.supportInvalidateOptionsMenu();
	}
}
