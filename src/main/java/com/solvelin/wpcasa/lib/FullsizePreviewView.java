/*
 * Shows a display-sized window onto a bitmap that the user drags with a finger. setBitmap stores
 * the image, scaling it up when it is shorter than the display, and flags it for recentring.
 * onTouchEvent turns finger movement into deltas and invalidates. onDraw applies those deltas to
 * the saved offset, clamps the result inside the image and copies that region onto the whole
 * display rectangle.
 */
package com.solvelin.wpcasa.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FullsizePreviewView extends View {
	
	private final String tag = "FullsizePreviewView";
	private Bitmap image;
	/**
	 * Static, so every instance shares it, and the last view constructed sets its size.
	 */
	private static Rect displayRect = null;
	private Rect sourceRect = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private float deltaX = 0;
	private float deltaY = 0;
	private float lastX = 0.f;
	private float lastY = 0.f;
	private boolean needsRecenter = true;
	private int displayWidth;
	private int displayHeight;

	public FullsizePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Both rectangles start at the full display size; onDraw moves only sourceRect.
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			displayWidth = display.getWidth();
			displayHeight= display.getHeight();
			Log.i(tag,"FullsizePreviewView() displayWidth: " + displayWidth + "| displayHeight: " + displayHeight);
			displayRect = new Rect(0, 0, displayWidth, displayHeight);
			sourceRect = new Rect(0, 0, displayWidth,displayHeight);
		}catch(Exception e){e.printStackTrace();}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final Bitmap img = image;
		try {
			if (img != null) {
				// Centres the window horizontally at the top: a 1600-wide image on a 480-wide
				// display starts at offsetX 560.
				if (needsRecenter) {
					lastX = lastY = 0;
					offsetX = image.getWidth() / 2 - displayWidth/2;
					lastX= offsetX;
					offsetY = 0;
					deltaX = deltaY = 0;
				}
				// Dragging right by 20 pixels gives deltaX 20 and moves the window 20 pixels left,
				// so the image follows the finger.
				int currentX = offsetX - (int) deltaX;
				int currentY = offsetY - (int) deltaY;
				if (currentX < 0) {
					currentX = 0;
				} else if (currentX > image.getWidth() - displayWidth) {
					currentX = image.getWidth() - displayWidth;
				}
				if (currentY < 0) {
					currentY = 0;
				} else if (currentY > image.getHeight() - displayHeight) {
					currentY = image.getHeight() - displayHeight;
				}
				sourceRect.set(currentX, currentY, currentX + displayWidth,
						currentY + displayHeight);
				Paint paint = new Paint();
				canvas.drawBitmap(image, sourceRect, displayRect, paint);
				// Stores the clamped position so the next move builds on it. deltaX and deltaY are
				// cleared, so a later redraw without a move keeps the image where it is.
				offsetX = currentX;
				offsetY = currentY;
				deltaX = deltaY = 0;
				needsRecenter = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
			
		case MotionEvent.ACTION_MOVE:
			float newX = event.getRawX();
			float newY = event.getRawY();
			deltaX = newX - lastX;
			deltaY = newY - lastY;
			lastX = newX;
			lastY = newY;
			invalidate();			
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	public void setBitmap(Bitmap bitmap) {
		// The old bitmap is recycled only when a different non-null bitmap replaces it; passing
		// null drops the reference without recycling it.
		if (image != null && image != bitmap) {
			if (bitmap != null) {							
				Log.d(tag, "recycle image " + image);
				image.recycle();
				image = null;
			}
		}
		image = bitmap;
		needsRecenter = true;
		// Scales the bitmap up to exactly the display height and keeps its aspect ratio with
		// integer division: a bitmap 400 wide and 300 high on an 800-high display becomes 1066
		// wide (400*800/300 rounded down). Taller images keep their size.
		if (bitmap != null && (bitmap.getHeight() < displayHeight)){
			int width = image.getWidth() * displayHeight / image.getHeight();
			image = Bitmap.createScaledBitmap(image, width, displayHeight, true);
		}
	}
}
