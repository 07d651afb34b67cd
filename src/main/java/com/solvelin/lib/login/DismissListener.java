/*
 * LoginDialog calls onDismissed when it closes while its notifyOnDismiss flag is still set.
 */
package com.solvelin.lib.login;

public interface DismissListener
{
	void onDismissed();
}
