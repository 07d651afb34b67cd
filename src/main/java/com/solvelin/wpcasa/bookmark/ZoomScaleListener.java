/*
 * Handles pinch gestures for ZoomImageView by scaling the view's matrix around the gesture focus
 * and capping it at maxScale. scrollChecked is set for the length of a pinch, and the scroll
 * listener then ignores drags. If the pinch ends below startScale, the view's animator is started
 * back toward startScale.
 */
package com.solvelin.wpcasa.bookmark;

import android.graphics.Matrix;
import android.support.v4.view.ViewCompat;
import android.view.ScaleGestureDetector;

class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final ZoomImageView view;
	/**
	 * Copy of the view matrix taken before each scale step, so its translation can be kept when
	 * the scale is capped.
	 */
	Matrix matrix = new Matrix();

	ZoomScaleListener(ZoomImageView view) {
		this.view = view;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		float focusX = detector.getFocusX();
		float focusY = detector.getFocusY();
		matrix.set(view.matrix); // matrix의 기존 값을 저장
		view.matrix.postScale(factor, factor, focusX, focusY);
		// ZoomImageView 내의 matrix 적용

		view.savedScale = view.getScaleFromMatrix(view.matrix);
		float tx = view.getMatrixTranslateX(matrix);
		float ty = view.getMatrixTranslateY(matrix);
		// Once maxScale is reached, the matrix is rebuilt as a pure maxScale scale plus the
		// translation it had before this step.
		if (view.savedScale >= view.maxScale) {
			// 최대 배율 이상이면 최대 배율로 고정
			view.matrix.reset();
			view.matrix.setScale(view.maxScale, view.maxScale);
			view.matrix.postTranslate(tx, ty);
		}

		// zoomingToPoint tracks whether the image is enlarged; the double-tap handler reads it to
		// choose between zooming in and zooming out.
		if (view.savedScale > view.startScale) {
			view.zoomingToPoint = true;
		} else {
			view.zoomingToPoint = false;
		}
		ViewCompat.postInvalidateOnAnimation(view);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		view.savedScale = view.getScaleFromMatrix(view.matrix);
		matrix.reset();
		// Blocks one-finger scrolling in ZoomGestureListener until the pinch ends.
		view.scrollChecked = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);

		view.scrollChecked = false;

		// savedScale holds the scale from the last onScale step; the animator is restarted from
		// the matrix's current values.
		if (view.savedScale < view.startScale) {
			// 기본 배율(시작배율)보다 작으면, 기본배율로 animation
			view.animator.setFinished(true);
			view.savedScale = view.getScaleFromMatrix(view.matrix);
			view.savedX = view.getMatrixTranslateX(view.matrix);
			view.savedY = view.getMatrixTranslateY(view.matrix);
			view.animator.start(view.savedScale, view.startScale);
			view.zoomingToPoint = false;
			ViewCompat.postInvalidateOnAnimation(view);
		}
	}
}
