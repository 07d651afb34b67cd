package com.solvelin.wpcasa.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Scroller;

public class ZoomImageView extends ImageView {
	
	// Image view type
	private int type;
	
	boolean zoomingToPoint;
	
	// Image info
	float imageWidth;
	float imageHeight;

	// Start and saved zoom states
	float startScale;
	
	float savedX;
	float savedY;
	float savedScale;
	
	private float centerX;
	private float centerY;
	
	// Zoom state info
	float maxScale = 1;
	
	// Focus point for zoom
	PointF focusPoint = new PointF();
	
	// Zoom animator
	ZoomAnimator animator;
	
	// Translation handler
	private Scroller scroller;
	
	// Image matrix for our image
	Matrix matrix;
	
	// Event detectors
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	
	// Touch listener for translating touch events
	private ZoomMarker touchListener;
	
	// Zoom state callback
	ZoomCallbacks zoomStateListener;
	
	// Save zoom mode
	int zoomMode = 1;
	
	// Flag for translation check when re-setting matrix
	boolean scrollChecked;
	
	// Flag for already initialized image
	private boolean initialized;
	
	// Gesture listener for scrolling and other stuff
	private final GestureDetector.SimpleOnGestureListener gestureListener = 
			new ZoomGestureListener(this);
	
	// Scale gesture listener for... well, you know :)
	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
			new ZoomScaleListener(this);
	
	/**
	 * Constructors
	 */
	public ZoomImageView(Context c) {
		super(c);
		init();
	}
	
	public ZoomImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init();
	}
	
	public ZoomImageView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		init();
	}
	
	/**
	 * Extract the scale value from a matrix
	 * @param matrix 
	 * @return x scale value
	 */
	float getScaleFromMatrix(Matrix matrix) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}
	
	/**
	 * Keep the y value of the specified focus point inside our image and store it as the focus point
	 * @param focusPoint
	 */
	void clampFocusPoint(PointF focusPoint) {
		// Clamps y to the image's top and bottom edges as they were when the zoom started, so the
		// zoom never pivots on empty space.
		float bottom = savedY + getDrawable().getIntrinsicHeight() * savedScale;
		float bottomClamped = (focusPoint.y < savedY) ? savedY : focusPoint.y;
		bottomClamped = (bottomClamped > bottom) ? bottom : bottomClamped;
		this.focusPoint.set(focusPoint.x, bottomClamped);
	}
	
	/**
	 * Extract the X translation value from a matrix
	 * @param matrix
	 * @return translate x value
	 */
	final float getMatrixTranslateX(Matrix matrix) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_X];
	}
	
	/**
	 * Extract the Y translation value from a matrix
	 * @param matrix 
	 * @return translate Y value
	 */
	final float getMatrixTranslateY(Matrix matrix) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_Y];
	}
	
	/**
	 * Initialization method
	 */
	private void init() {
		type = 2;
		initialized = false;
		zoomingToPoint = false;
				
		scroller = new Scroller(getContext());
		animator = new ZoomAnimator(this, getContext());
		
		if (!isInEditMode()) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		}
		
		matrix = new Matrix();
		matrix.reset();
		
		imageWidth = 0;
		imageHeight = 0;
		
		startScale = 0;
		
		centerX = 0;
		centerY = 0;
	}
	
	/**
	 * Needs a drawable with nonzero intrinsic size and a laid-out view; computeScroll only calls
	 * it once the drawable width is above zero.
	 */
	private void getInitData() {
		imageWidth = getDrawable().getIntrinsicWidth();
		imageHeight = getDrawable().getIntrinsicHeight();
		
		// Fit-to-view scale: compare aspect ratios and scale by the matching side, e.g. a
		// 2000x1000 image in a 1000x1000 view is wider, so startScale = 1000/2000 = 0.5.
		boolean isWiderAR = (imageWidth / imageHeight) >= (getWidth() / (float) getHeight());
		startScale = (isWiderAR) ? 
				getWidth() / imageWidth : 
					getHeight() / imageHeight;
		// maxScale never drops below startScale, so zoomIn never animates to a size smaller than
		// the fitted one.
		maxScale = (startScale > maxScale) ? startScale : maxScale;
		// Offsets that center the scaled image; with the 0.5 example centerX = (1000 - 1000) / 2 =
		// 0 and centerY = (1000 - 500) / 2 = 250.
		centerX = (getWidth() - imageWidth * startScale) / 2;
		// Only type 2 centers vertically; any other type pins the image to the top edge.
		centerY = (type == 2) ? ((getHeight() - imageHeight * startScale) / 2) : 0;
		matrix.reset();
		matrix.setScale(startScale, startScale);
		matrix.postTranslate(centerX, centerY);
	}
	
	/**
	 * Center the image if it's smaller than screen, or move it in bounds when needed
	 */
	private void correctBounds() {
		float scaleValue = getScaleFromMatrix(matrix);
		int realWidth = (int) (imageWidth * scaleValue);
		int realHeight = (int) (imageHeight * scaleValue);
		int dx = 0;
		int dy = 0;
		
		float originalX = (int) getMatrixTranslateX(matrix);
		float finalX = realWidth + originalX;
		float originalY = (int) getMatrixTranslateY(matrix);
		float finalY = realHeight + originalY;
		
		// An image larger than the view must cover it edge to edge; a smaller one must stay fully
		// inside it.
		if (realWidth > getWidth()) {
			if (originalX > 0) {
				dx = (int) (0 - originalX);
			} else if (finalX < getWidth()) {
				dx = (int) (getWidth() - finalX);
			}
		} else {			
			if (originalX < 0) {
				dx = (int) (0 - originalX);
			} else if (finalX > getWidth()) {
				dx = (int) (getWidth() - finalX);
			}
		}
		
		if (realHeight > getHeight()) {
			if (originalY > 0) {
				dy = (int) (0 - originalY);
			} else if (finalY < getHeight()) {
				dy = (int) (getHeight() - finalY);
			} 
		} else {
			if (originalY < 0) {
				dy = (int) (0 - originalY);
			} else if (finalY > getHeight()) {
				dy = (int) (getHeight() - finalY);
			}
		}
		
		if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
			scroller.abortAnimation();
			scroller.startScroll((int) originalX, (int) originalY, dx, dy);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	/**
	 * Get this image status. True if it's larger then the defined start value
	 * @return isZoomedIn
	 */
	public boolean isZoomedIn() {
		return getScaleFromMatrix(matrix) > startScale;
	}
	
	/**
	 * Is this image at max zoom?
	 * @return canZoomIn, false if at maximum
	 */
	public boolean canZoomIn() {
		// False until initialized, and false when the fitted scale already reaches maxScale.
		return (initialized) ? (startScale >= maxScale) ? false : true : false;
	}
	
	/**
	 * Zoom this image in, to max scale
	 */
	public void zoomIn() {
		// Ends any running zoom first so the saved state below reflects the matrix as it is now.
		animator.setFinished(true);
		savedScale = getScaleFromMatrix(matrix);
		savedX = getMatrixTranslateX(matrix);
		savedY = getMatrixTranslateY(matrix);
		
		// Zoom in around the horizontal middle of the top edge, clamped into the image.
		focusPoint.set(getWidth() / 2, 0);
		clampFocusPoint(focusPoint);
		
		zoomingToPoint = true;
		
		animator.start(savedScale, maxScale);
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * Compute scrolling for the image. Also handling scroller and zoom animation is included here
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		// A hidden view drops its init flag so it is fitted again when shown.
		if (!isShown()) {
			initialized = false;
			return;
		}
		boolean invalidate = false;
		// Computing scrolling
		if (scroller.computeScrollOffset()) {
			// Scrolling keeps the current scale and only replaces the translation.
			final float scaleValue = getScaleFromMatrix(matrix);
			matrix.reset();
			matrix.setScale(scaleValue, scaleValue);
			matrix.postTranslate(scroller.getCurrX(), scroller.getCurrY());
			
			invalidate = true;
		}
		// Computing zooming
		if (animator.computeScrollOffset()) {
			final float currentScale = savedScale + animator.getPosition();
			matrix.reset();
			matrix.setScale(currentScale, currentScale);
			
			float postTransX = 0;
			float postTransY = 0;
			
			// How we set the translations depends on where we're zooming to.
			// This is why we check the flag here. It's set when zooming in
			// and cleared when zooming out.
			if (zoomingToPoint) {
				// Keeps the focus point fixed on screen: the image point under it at savedScale
				// stays under it at currentScale.
				postTransX = focusPoint.x - currentScale * (focusPoint.x - savedX) / savedScale;
				postTransY = focusPoint.y - currentScale * (focusPoint.y - savedY) / savedScale;
			} else {
				// For center we only care for linear interpolation between initial state and final
				postTransX = savedX + animator.getScale() * (centerX - savedX);
				postTransY = savedY + animator.getScale() * (centerY - savedY);
			}
			
			matrix.postTranslate(postTransX, postTransY);
			
			invalidate = true;
			// Once zoomed in and the scroller has finished, move the image back in bounds.
		} else if (zoomingToPoint && scroller.isFinished() && !scrollChecked) {
			correctBounds();
		}
		
		// Keep requesting frames until a drawable with a real size arrives; only then are scale
		// and centering computed.
		if (!initialized) {
			if (null != getDrawable() && getDrawable().getIntrinsicWidth() > 0) {
				// First of all, stop the scroller. Just to be sure.
				if (scroller != null) scroller.abortAnimation();
				
				// Abort animator if we've started it on startup.
				if (animator != null) animator.finish();
				
				zoomingToPoint = false;
				
				scrollChecked = false;
				
				getInitData();
				
				initialized = true;
			}
			// Always redraw while the image was not initialized yet
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			if (invalidate) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
	}
	
	public void zoomOut() {
		// Zooming out returns to startScale and the centered position, not to a focus point.
		animator.setFinished(true);
		savedScale = getScaleFromMatrix(matrix);
		savedX = getMatrixTranslateX(matrix);
		savedY = getMatrixTranslateY(matrix);
		zoomingToPoint = false;
		animator.start(savedScale, startScale);
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * Handle states
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only redraw when laid out and not yet initialized; computeScroll then finishes
		// initialization.
		if (getWidth() <= 0 || initialized) {
			return;
		}
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * Is image loaded?
	 * @return loaded (true) or not (false)
	 */
	public boolean isImageLoaded() {
		return (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0);
	}
	
	/**
	 * Did image init?
	 * @return initialized (true) or not (false)
	 */
	public boolean getInitialized() {
		return initialized;
	}
	
	/**
	 * Zoom-state callback getter
	 * @return Zoom state callback
	 */
	public ZoomCallbacks getOnZoomImageStateChangeListener() {
		return zoomStateListener;
	}
	
	/**
	 * Image start scale getter
	 * @return image scale
	 */
	public float getStartScale() {
		return startScale;
	}

	/**
	 * Image type getter
	 * @return View type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Draw method
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			canvas.save();
			canvas.concat(matrix);
			drawable.draw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * Touch handling & gesture forwarding
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; the event is consumed if either one handled it.
		boolean gestureResult = gestureDetector.onTouchEvent(event);
		boolean scaleResult = scaleDetector.onTouchEvent(event);
		
		return  (scaleResult || gestureResult) ? true : super.onTouchEvent(event);
	}
	
	/**
	 * Image init flag setter
	 * @param initialized
	 */
	public void setInitialized(boolean initialized) {
		// Passing false makes the next computeScroll recompute the fitted scale and position.
		this.initialized = initialized;
	}
	
	/**
	 * Bitmap setter
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// A new image forces the fit and center to be recomputed on the next frame.
		if (null != bitmap) {
			if (bitmap.getWidth() > 0 && null != zoomStateListener) {
				zoomStateListener.setImageReady(true);
			}
			initialized = false;
		}
	}
	
	/**
	 * Drawable setter
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (null != drawable) {
			if (drawable.getIntrinsicWidth() > 0 && null != zoomStateListener) {
				zoomStateListener.setImageReady(true);
			}
			initialized = false;
		}
	}
	
	/**
	 * Touch listener setter
	 */
	public void setOnGetTouchEventListener(ZoomMarker listener) {
		touchListener = listener;
	}
	
	/**
	 * Zoom state callback setter
	 */
	public void setOnZoomImageStateChangeListener(ZoomCallbacks listener) {
		zoomStateListener = listener;
	}
	
	/**
	 * Tag setter
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Only String tags are forwarded as the path.
		if (null != zoomStateListener && tag instanceof String) {
			zoomStateListener.onPathChanged((String) tag);
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
