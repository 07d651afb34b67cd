package com.solvelin.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Facebook login button of the login dialog: a plain button with its label.
 */
public class LoginButton extends Button
{
	/**
	 * Only the XML-inflation constructor exists, so the button comes from layouts.
	 */
	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
