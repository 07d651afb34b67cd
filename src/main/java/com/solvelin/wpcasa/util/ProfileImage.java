/*
 * Image view that carries a user id string and tints itself with a translucent color filter while
 * pressed, switching to a fully transparent filter color when released.
 */
package com.solvelin.wpcasa.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProfileImage extends ImageView {

	private String userId;

	public ProfileImage(Context context) {
		super(context);
	}
	
	public ProfileImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProfileImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public void setPressed(boolean pressed) {
		// A press arriving while the parent view is itself pressed is ignored, so the image does
		// not tint along with a pressed container.
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
		
		if (pressed) {
			setColorFilter(0x5000FFFF);
			invalidate();
		} else {
			setColorFilter(0x00FFFFFF);
			invalidate();
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
