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

	DrawerToggleListener(ActionBarActivity activity, Activity host, DrawerLayout drawerLayout,
			int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(host, drawerLayout, drawerImageRes, openDrawerContentDescRes,
				closeDrawerContentDescRes);
		this.activity = activity;
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		activity.supportInvalidateOptionsMenu();
	}
}
