/*
 * Each field copies the app's R.string id of the same name, so these names and the string
 * resources must stay matched; a missing resource stops the build. Callers read the ids here
 * instead of the app's R.
 */
package com.solvelin.res;

import com.solvelin.wpcasa.R;

/**
 * The login library's string ids, as aapt gives them.
 */
public final class StringRes {
	public static final int toast_enter_username = R.string.toast_enter_username;
	public static final int toast_enter_password = R.string.toast_enter_password;
	public static final int toast_no_network = R.string.toast_no_network;
	public static final int toast_login_incorrect = R.string.toast_login_incorrect;
	public static final int toast_login_busy = R.string.toast_login_busy;
	public static final int toast_logout = R.string.toast_logout;
	public static final int text_login_logining = R.string.text_login_logining;
	public static final int text_google_login_reg = R.string.text_google_login_reg;
	public static final int dlg_text_membername = R.string.dlg_text_membername;
}
