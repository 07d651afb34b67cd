/*
 * Time-based tween for ZoomImageView. start records the start and target values and the current
 * time, and the caller then polls computeScrollOffset, which eases elapsed/duration through a
 * DecelerateInterpolator. The gesture listeners stop any running tween with setFinished(true)
 * before starting a new one.
 */
package com.solvelin.wpcasa.bookmark;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * 
 * ZoomImageView의 애니메이션 효과를 담당하는 클래스.
 * 
 */
public class ZoomAnimator {
	/**
	 * After computeScrollOffset this holds the eased fraction times delta, an offset from
	 * startValue; start and finish set it to absolute values.
	 */
	private float position;
	/**
	 * The eased fraction from 0 to 1, forced to 1 on the final step.
	 */
	private float scale;
    private long startTime;
    private int duration;

    private float startValue; /* or start x, value */
    private float targetValue; /* or end x, value */
    float delta;

    private boolean finished;
    private Interpolator interpolator;
    final ZoomImageView view;

    public ZoomAnimator(ZoomImageView view, Context context) {
    	this.view = view;
    	finished = true;
    	position = 1.0f;
    	interpolator = new DecelerateInterpolator();
    	// The duration is the platform's medium animation time in milliseconds.
    	duration = context.getResources().getInteger(
    			android.R.integer.config_mediumAnimTime);
    }

    /**
     * Jumps straight to the target value and stops.
     */
    public void finish() {
    	finished = true;
    	position = targetValue;
    }

    public void start(float startValue, float endValue) {
    	startTime = SystemClock.elapsedRealtime();
    	finished = false;
    	position = startValue;
    	this.startValue = startValue;
    	this.targetValue = endValue;
    	delta = endValue - startValue;
    }

    /**
     * Unlike finish, this leaves position untouched.
     */
    public void setFinished(boolean finished) {
    	this.finished = finished;
    }
    // UpdatePosition
    public boolean computeScrollOffset() {
    	// For start(1,3) with a 400 ms duration, 200 ms in gives x=0.5, eased 1-(1-0.5)^2=0.75, so
    	// scale=0.75 and position=1.5. Once elapsed reaches the duration, position becomes delta=2
    	// and true is returned one last time; after that the method returns false.
    	if (finished) {
    		return false;
    	}
    	long curTime = SystemClock.elapsedRealtime();
    	long elapsed = (curTime - startTime);
    	if (elapsed < duration) {
    		float x = elapsed * 1.0f / duration; /* normalize between [0, 1] */
    		scale = this.interpolator.getInterpolation(x);
    		// 보간된 값에 delta를 곱해 position으로 사용
    		position = this.interpolator.getInterpolation(x) * delta;
    	} else {
    		finished = true;
    		position = delta;
    		scale = 1.0F;
    	}
    	return true;
    }

	public float getPosition() {
		return position;
	}

	public float getScale() {
		return scale;
	}
}
