/*
 * A PagedView that ignores touch interception until another component hands it a gesture through
 * startIntercept, which stores the TouchTarget, arms interception and replays the event as a down.
 * While armed, onInterceptTouchEvent defers to PagedView. An up or cancel in onTouchEvent disarms
 * it again, so each handed-over gesture is intercepted once.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ImagePagedView extends PagedView implements TouchInterceptor {
	
	private boolean interceptEnabled;
	private boolean scrollEnabled = true;
	boolean scrollPending = false;	
	private TouchTarget touchTarget;

	public ImagePagedView(Context context) {
		super(context);
	}


	public ImagePagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public ImagePagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	// Replays the given event as a down event so this view starts intercepting the gesture
	@Override
	public void startIntercept(MotionEvent e, TouchTarget touchTarget) {
		this.touchTarget = touchTarget;
		interceptEnabled = true;
		final MotionEvent event = e;
		event.setAction(MotionEvent.ACTION_DOWN);
		onInterceptTouchEvent(event);
	}

	/**
	 * Returns the first child whose left and right edges both fall between 0 and this view's right
	 * edge. With no such child the loop ends on the last child, and with no children it returns
	 * null.
	 */
	public View getCurrentChild() {
		View view = null;
		for (int i=0; i<getChildCount(); i++) {
			view = this.getChildAt(i);
			if (view.getLeft() >= 0 && view.getRight() <= getRight()) {
				break;
			}
		}
		return view;
	}	

	/**
	 * While unarmed, the view never takes touches away from its children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (interceptEnabled){			
			return super.onInterceptTouchEvent(event);
		}else{
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case (MotionEvent.ACTION_DOWN):
		case (MotionEvent.ACTION_MOVE):
			break;
		// Lifting the finger, or a cancel, disarms interception, so each new gesture needs a
		// fresh startIntercept call.
		case (MotionEvent.ACTION_UP):
		case (MotionEvent.ACTION_CANCEL):
			interceptEnabled = false;
			break;
		default:
			break;

		}
		return super.onTouchEvent(event);
	}


	public void setEnableScroll(boolean enableScroll) {
		this.scrollEnabled = enableScroll;
		
	}

}
