package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' SignInButton (not the real library): a frame holding the
 * button's label.
 */
public class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        addView(new TextView(context));
    }
}
