package com.solvelin.lib.login;

public interface AuthListener
{
	void onResult(String result, String flag);
	void onWarning(String warning);
	void onFailure(String error);
	void onItemChosen(String tag, int which, String result);
	void onStatus(String status);
}
