/*
 * Callbacks keyed by a tag string: entered text, negative, positive and neutral clicks, and a
 * chosen list item.
 */
package com.solvelin.lib.login;

public interface AuthListener
{
	void onResult(String tag, String text);
	void onNegativeClick(String tag);
	void onPositiveClick(String tag);
	void onItemChosen(String tag, int which, String result);
	void onNeutralClick(String tag);
}
