/*
 * Callback through which the login tasks report each outcome as a Bundle.
 */
package com.solvelin.lib.login;

import android.os.Bundle;

public interface LoginListener {
	public void onMessage(Bundle b);
}
