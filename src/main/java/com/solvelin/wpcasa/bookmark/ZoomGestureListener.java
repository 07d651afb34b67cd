package com.solvelin.wpcasa.bookmark;

import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles double-tap zoom toggling and single-finger panning clamped to the image edges.
 */
class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ZoomImageView view;

	ZoomGestureListener(ZoomImageView view) {
		this.view = view;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// 애니메이션을 멈추고 현재 matrix 정보를 저장
		view.animator.setFinished(true);
		view.savedScale = view.getScaleFromMatrix(view.matrix);
		view.savedX = view.getMatrixTranslateX(view.matrix);
		view.savedY = view.getMatrixTranslateY(view.matrix);
		// The toggle flag alternates, so each double tap zooms in toward the tap point or back out
		// to the start scale.
		if (!view.zoomingToPoint && view.canZoomIn()) {
			// Zoom in하는 Double Tap이라면
			if (view.zoomStateListener != null) {
				view.zoomStateListener.setZoomedIn(true);
			}
			// focus point(터치한 곳) 설정 후 그 곳을 중심으로 줌인하도록 start
			view.focusPoint.set(e.getX(), e.getY());
			// The tap point is clamped so that zooming in around it stays within the image.
			view.clampFocusPoint(view.focusPoint);
			view.animator.start(view.savedScale, view.maxScale);
		} else {
			// Zoom out이라면 start 이후 postInvalidateOnAnimation을 호출하면 자동으로 zoom out.
			if (view.zoomStateListener != null) {
				view.zoomStateListener.setZoomedIn(false);
			}
			view.animator.start(view.savedScale, view.startScale);
		}
		view.zoomingToPoint = !view.zoomingToPoint;
		ViewCompat.postInvalidateOnAnimation(view);
		return super.onDoubleTap(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// 드래그 모드
		view.zoomMode = 2;
		return super.onDown(e);
	};

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Panning is skipped while a scale gesture is active, since scrollChecked is set in
		// onScaleBegin, and also skipped for multi-finger moves.
		if (!view.scrollChecked && e2.getPointerCount() <= 1) {
			float transX = view.getMatrixTranslateX(view.matrix);
			float transY = view.getMatrixTranslateY(view.matrix);
			float scale = view.getScaleFromMatrix(view.matrix);

			float rightAtm = transX + scale * view.imageWidth;
			float bottomAtm = transY + scale * view.imageHeight;

			// 좌우 범위 계산
			if (-distanceX > 0) {
				// 손가락으로 좌측방향(화면기준 좌->우)을 밀려고 한 경우
				if ((scale * view.imageWidth) > view.getWidth()) {
					// 이미지 폭이 뷰 폭보다 큰 경우
					if (-distanceX + transX >= 0) {
						// When the image is wider than the view, the move is limited so the left
						// edge stops at 0.
						distanceX = transX;
					}
				} else {
					// 이미지 폭이 뷰 폭보다 작은 경우
					if (!view.isZoomedIn()) {
						distanceX = 0;
					}
				}
			} else {
				// View를 활용하는 좌표계에서 우->좌 방향을 음수값으로 정의

				// 오른쪽 정보만 사용
				if (scale * view.imageWidth > view.getWidth()) {
					if (-distanceX + rightAtm <= view.getWidth()) {
						// The move is limited so the right edge stops at the view's right border.
						distanceX = rightAtm - view.getWidth();
					}
				} else if (!view.isZoomedIn()) {
					distanceX = 0;
				}
			}

			// 상하 범위 계산
			if (scale * view.imageHeight > view.getHeight()) {
				// 이미지 높이가 뷰 높이보다 큰 경우,
				if (-distanceY + transY > 0) {
					// When the image is taller than the view, the move is limited so the top and
					// bottom edges never come inside the view.
					distanceY = transY;
				} else if (-distanceY + bottomAtm < view.getHeight()) {
					distanceY = bottomAtm - view.getHeight();
				}
			} else if (-distanceY + transY < 0) {
				distanceY = transY - 0;
			} else if (-distanceY + bottomAtm > view.getHeight()) {
				distanceY = bottomAtm - view.getHeight();
			}

			// Vertical panning is only allowed while zoomed in.
			if (!view.isZoomedIn()) {
				distanceY = 0;
			}
			view.matrix.postTranslate(-distanceX, -distanceY);
			ViewCompat.postInvalidateOnAnimation(view);
			return true;
		} else {
			return false;
		}
	}
}
