/*
 * Each constant copies the app's R.layout id of the same name, so a renamed or missing layout
 * stops the build.
 */
package com.solvelin.res;

import com.solvelin.wpcasa.R;

/**
 * The login library's layout ids, as aapt gives them.
 */
public final class LayoutRes {
	public static final int dlg_fragment_login_layout = R.layout.dlg_fragment_login_layout;
	public static final int dlg_fragment_logininfo_layout = R.layout.dlg_fragment_logininfo_layout;
	public static final int dlg_fragment_weblogin_layout = R.layout.dlg_fragment_weblogin_layout;
	public static final int dlg_loading_layout = R.layout.dlg_loading_layout;
}
