/*
 * Image view that lays a draggable crop rectangle over the displayed bitmap and dims everything
 * outside it. Once drawableStateChanged has built paints and handle bitmaps, computeScroll waits
 * until the drawable has reported a width on three passes. It then reads the image matrix into an
 * offset, scale and displayed size, places the first rectangle, and derives cropScale and then the
 * minimum crop size. Touch input is shifted into image-relative coordinates. hitTest picks a
 * corner, edge or the interior on ACTION_DOWN, and applyDrag moves the shared corner and midpoint
 * PointFs on each move. Every invalidate reports the current corners to the CropDataListener.
 */
package com.solvelin.wpcasa.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImage extends ImageView {

    /**
     * Hit areas returned by hitTest and kept in dragMode; applyDrag switches on them, so with
     * HIT_AREA_NONE a move only triggers a redraw.
     */
    private static final int HIT_AREA_NONE = 0;
    private static final int HIT_AREA_TL = 1;
    private static final int HIT_AREA_TR = 2;
    private static final int HIT_AREA_BL = 3;
    private static final int HIT_AREA_BR = 4;
    private static final int HIT_AREA_L = 5;
    private static final int HIT_AREA_T = 6;
    private static final int HIT_AREA_R = 7;
    private static final int HIT_AREA_B = 8;
    private static final int HIT_AREA_INSIDE = 9;
    // Free mode allows edge handles; fixed ratio mode keeps the crop rect at aspectRatio
    private static final int CROP_MODE_FREE = 1;
    private static final int CROP_MODE_FIXED_RATIO = 2;
    /**
     * With CROP_SIZE_SCALED, cropScale also includes the ratio of sourceWidth to the drawable's
     * intrinsic width; CROP_SIZE_ORIGINAL uses only the inverse of the display scale.
     */
    private static final int CROP_SIZE_SCALED = 1;
    private static final int CROP_SIZE_ORIGINAL = 2;
    /**
     * Static, so all instances share it; initResources sets it and createHandleBitmap reads it, so
     * handles can only be built after it is set.
     */
    private static float density;
    /**
     * DST_OUT erases destination pixels wherever the source is opaque; onDraw uses it to cut the
     * crop area out of the dimming overlay.
     */
    private final Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Set after the first initResources call, so paints and handle bitmaps are built only once.
     */
    private boolean initialized;
    /**
     * True once the image matrix has been read and the crop points exist; drawing the crop, touch
     * handling and listener notification all wait for it.
     */
    private boolean ready;
    private Paint borderPaint;
    private Paint maskPaint;
    /**
     * Half the handle bitmap's side in pixels; handles are drawn centered on their points by
     * shifting by these values, and the hit zones are sized from them.
     */
    private int handleHalfWidth;
    private int handleHalfHeight;
    /**
     * Smallest allowed crop size in displayed-image pixels; it starts at the handle width and
     * recomputeCropSize replaces it once cropScale is known.
     */
    private float minCropWidth;
    private float minCropHeight;
    /**
     * overlayBitmap is half-transparent black covering the displayed image; cropMaskBitmap is
     * opaque white and is drawn clipped to the crop rect to erase that part of the overlay.
     */
    private Bitmap overlayBitmap;
    private Bitmap cropMaskBitmap;
    /**
     * Translation from the image matrix, i.e. where the displayed image's top-left sits in the
     * view; touch input subtracts it and drawing adds it back.
     */
    private float imageOffsetX;
    private float imageOffsetY;
    /**
     * Displayed image size, the intrinsic size times imageScale; crop coordinates are kept within
     * 0..imageWidth and 0..imageHeight.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * X scale from the image matrix; imageHeight is computed with this same factor.
     */
    private float imageScale;
    /**
     * Chevron handles, one per edge and corner, each rotated to point outward from the rectangle.
     */
    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private Bitmap topHandle;
    private Bitmap bottomHandle;
    private Bitmap topLeftHandle;
    private Bitmap topRightHandle;
    private Bitmap bottomLeftHandle;
    private Bitmap bottomRightHandle;
    /**
     * Edge midpoints; their x or y gives an edge's position, and hitTest and the isNear checks use
     * them as the rectangle's bounds.
     */
    private PointF leftMidPoint;
    private PointF rightMidPoint;
    private PointF topMidPoint;
    private PointF bottomMidPoint;
    /**
     * Corners in displayed-image pixels; applyDrag copies each moved coordinate to the
     * neighbouring corner that shares it, so the four stay an axis-aligned box.
     */
    private PointF cropLeftTop;
    private PointF cropRightTop;
    private PointF cropLeftBottom;
    private PointF cropRightBottom;
    /**
     * Hit area chosen at ACTION_DOWN and used by every following move; ACTION_UP sets it back to
     * HIT_AREA_NONE.
     */
    private int dragMode;
    /**
     * Counts computeScroll passes in which the drawable reported a positive intrinsic width; the
     * matrix is read when the count reaches 3.
     */
    private int loadRetries;
    /**
     * Previous touch in image-relative coordinates; each move applies only the difference from it,
     * so deltas are per event and not measured from ACTION_DOWN.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int cropMode = CROP_MODE_FREE;
    private int cropSize = CROP_SIZE_SCALED;
    /**
     * Requested width/height of the crop in fixed-ratio mode; imageAspectRatio below is the
     * drawable's intrinsic width/height.
     */
    private float aspectRatio;
    private float imageAspectRatio;
    /**
     * Pixel width of the full source image; 0 until setCropSize supplies one, and computeScroll
     * then falls back to the drawable width with CROP_SIZE_ORIGINAL.
     */
    private int sourceWidth;
    /**
     * Requested crop size in source pixels; recomputeCropSize turns it into displayed-pixel
     * minimums by dividing by cropScale.
     */
    private float cropWidth;
    private float cropHeight;
    /**
     * Factor from displayed-image pixels to source pixels. Example: sourceWidth 4000, intrinsic
     * width 1000 and imageScale 0.5 give 1/0.5 * 4000/1000 = 8.
     */
    private float cropScale;
    /**
     * computeScroll works through these in order: scale first, then the minimum crop size, which
     * divides by the scale.
     */
    private boolean scaleComputed;
    private boolean cropSizeComputed;
    private CropDataListener cropListener;

    public CropImage(Context context) {
        super(context);
    }

    public CropImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns value limited to min..max; if min exceeds max the result is min, because Math.max is
     * applied last.
     */
    private float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }

    // Corners take precedence over edges; edges are only draggable in free mode
    private int hitTest(float x, float y) {
        // Corner zones reach one full handle width on each axis and are checked top-left,
        // bottom-right, top-right, bottom-left, so the earlier corner wins where a small box's
        // zones overlap. In fixed-ratio mode an edge band returns HIT_AREA_NONE rather than
        // falling through to the interior, so grabbing an edge moves nothing.
        if (isNearPoint(cropLeftTop, x, y)) return HIT_AREA_TL;
        if (isNearPoint(cropRightBottom, x, y)) return HIT_AREA_BR;
        if (isNearPoint(cropRightTop, x, y)) return HIT_AREA_TR;
        if (isNearPoint(cropLeftBottom, x, y)) return HIT_AREA_BL;
        if (isNearVerticalEdge(leftMidPoint, x, y)) return cropMode == CROP_MODE_FREE ? HIT_AREA_L : HIT_AREA_NONE;
        if (isNearHorizontalEdge(topMidPoint, x, y)) return cropMode == CROP_MODE_FREE ? HIT_AREA_T : HIT_AREA_NONE;
        if (isNearVerticalEdge(rightMidPoint, x, y)) return cropMode == CROP_MODE_FREE ? HIT_AREA_R : HIT_AREA_NONE;
        if (isNearHorizontalEdge(bottomMidPoint, x, y)) return cropMode == CROP_MODE_FREE ? HIT_AREA_B : HIT_AREA_NONE;
        // Interior test uses the midpoints' coordinates as the box bounds, with strict
        // comparisons.
        if (x > leftMidPoint.x && x < rightMidPoint.x && y > topMidPoint.y && y < bottomMidPoint.y) return HIT_AREA_INSIDE;
        return HIT_AREA_NONE;
    }

    /**
     * True within half a handle width of the vertical edge at pt.x and strictly between the top
     * and bottom edges.
     */
    private boolean isNearVerticalEdge(PointF pt, float x, float y) {
        return Math.abs(x - pt.x) <= handleHalfWidth && y > topMidPoint.y && y < bottomMidPoint.y;
    }

    /**
     * True within half a handle height of the horizontal edge at pt.y and strictly between the
     * left and right edges.
     */
    private boolean isNearHorizontalEdge(PointF pt, float x, float y) {
        return Math.abs(y - pt.y) <= handleHalfHeight && x > leftMidPoint.x && x < rightMidPoint.x;
    }

    /**
     * Uses twice the half sizes, so a corner zone is a square two handle widths across, centered
     * on the corner.
     */
    private boolean isNearPoint(PointF pt, float x, float y) {
        return Math.abs(x - pt.x) <= handleHalfWidth * 2 && Math.abs(y - pt.y) <= handleHalfHeight * 2;
    }

    /**
     * Dimming layer covering the displayed image: black with alpha 0x80, about half opacity.
     */
    static Bitmap createOverlayBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(0x80000000);
        c.drawRect(0, 0, width, height, paint);
        return bmp;
    }

    /**
     * Used only as the source shape of the DST_OUT erase, where only its alpha counts.
     */
    static Bitmap createWhiteBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        c.drawRect(0, 0, width, height, paint);
        return bmp;
    }

    /**
     * Draws a white disc the size of the bitmap, then a grey chevron whose arms meet at (k/2, k)
     * and point left at angle 0. The canvas is first rotated clockwise by angle about the center,
     * so 90 points up and 180 right, and the chevron is shifted k/5 along the rotated x axis. The
     * stroke width reads the static density.
     */
    static Bitmap createHandleBitmap(int width, int angle) {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        c.drawCircle(width / 2.0f, width / 2.0f, width / 2.0f, paint);
        float k = width / 2.0f;
        paint.setColor(0xff888888);
        paint.setStrokeWidth(density * 3.0f);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeMiter(density * 3.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.rotate(angle, k, k);
        c.translate(k / 5.0f, 0.0f);
        c.drawLine(k / 2.0f, k, k, k / 2.0f, paint);
        c.drawLine(k / 2.0f, k, k, k * 3.0f / 2.0f, paint);
        return bitmap;
    }

    /**
     * Moves the dragged part by (dx, dy) in displayed-image pixels, rewrites every point that
     * depends on it, then invalidates, which also notifies the listener.
     */
    private void applyDrag(float dx, float dy) {
        switch (dragMode) {
            // An edge drag changes one coordinate of two corners, clamped to stay inside the image
            // and at least the minimum size from the opposite edge; the perpendicular midpoints
            // are then recentered.
            case HIT_AREA_L:
                leftMidPoint.x += dx;
                leftMidPoint.x = clamp(0, leftMidPoint.x, rightMidPoint.x - minCropWidth);
                cropLeftTop.x = leftMidPoint.x;
                cropLeftBottom.x = leftMidPoint.x;
                topMidPoint.x = (leftMidPoint.x + rightMidPoint.x) / 2;
                bottomMidPoint.x = topMidPoint.x;
                break;
            case HIT_AREA_R:
                rightMidPoint.x += dx;
                rightMidPoint.x = clamp(leftMidPoint.x + minCropWidth, rightMidPoint.x, imageWidth);
                cropRightTop.x = rightMidPoint.x;
                cropRightBottom.x = rightMidPoint.x;
                topMidPoint.x = (leftMidPoint.x + rightMidPoint.x) / 2;
                bottomMidPoint.x = topMidPoint.x;
                break;
            case HIT_AREA_T:
                topMidPoint.y += dy;
                topMidPoint.y = clamp(0, topMidPoint.y, bottomMidPoint.y - minCropHeight);
                cropLeftTop.y = topMidPoint.y;
                cropRightTop.y = topMidPoint.y;
                leftMidPoint.y = (cropLeftTop.y + cropLeftBottom.y) / 2;
                rightMidPoint.y = leftMidPoint.y;
                break;
            case HIT_AREA_B:
                bottomMidPoint.y += dy;
                bottomMidPoint.y = clamp(topMidPoint.y + minCropHeight, bottomMidPoint.y, imageHeight);
                cropLeftBottom.y = bottomMidPoint.y;
                cropRightBottom.y = bottomMidPoint.y;
                leftMidPoint.y = (cropLeftBottom.y + cropLeftTop.y) / 2;
                rightMidPoint.y = leftMidPoint.y;
                break;
            case HIT_AREA_TL:
                // In fixed-ratio mode a top-left drag is applied only when dx and dy have the same
                // sign. Any other move is dropped, including a purely horizontal or vertical one
                // whose product is 0, and since onTouchEvent still updates the last touch it is
                // lost rather than carried over.
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (!(dx * dy > 0)) {
                        break;
                    }
                    // Horizontal motion is derived from vertical to hold width/height at
                    // aspectRatio. Example: ratio 1.5 and dy = -10 give dx = -15, so the box grows
                    // 15 wide and 10 tall.
                    dx = dy * aspectRatio;
                }
                cropLeftTop.x += dx;
                cropLeftTop.y += dy;
                // If the corner left the image, the offending coordinate is pinned to the border
                // and the other is recomputed from the opposite corner through the ratio. Example:
                // right-bottom (300, 200), ratio 1.5, x pushed to -6 gives x = 0, y = 200 -
                // 300/1.5 = 0.
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (cropLeftTop.x < 0) {
                        cropLeftTop.x = 0;
                        cropLeftTop.y = cropRightBottom.y - (cropRightBottom.x - cropLeftTop.x) * (1 / aspectRatio);
                    }
                    if (cropLeftTop.y < 0) {
                        cropLeftTop.y = 0;
                        cropLeftTop.x = cropRightBottom.x - (cropRightBottom.y - cropLeftTop.y) * aspectRatio;
                    }
                }
                // Final clamp keeps the corner inside the image and at least the minimum size away
                // from the opposite corner.
                cropLeftTop.x = clamp(0, cropLeftTop.x, cropRightBottom.x - minCropWidth);
                cropLeftTop.y = clamp(0, cropLeftTop.y, cropRightBottom.y - minCropHeight);

                // Copies the new coordinates to the corners that share them and recomputes the
                // midpoints that hitTest and onDraw read.
                cropRightTop.y = cropLeftTop.y;
                cropLeftBottom.x = cropLeftTop.x;
                topMidPoint.y = cropLeftTop.y;
                topMidPoint.x = (cropLeftTop.x + cropRightTop.x) / 2;
                leftMidPoint.y = (cropLeftTop.y + cropLeftBottom.y) / 2;
                leftMidPoint.x = cropLeftTop.x;
                rightMidPoint.y = leftMidPoint.y;
                bottomMidPoint.x = topMidPoint.x;
                break;
            case HIT_AREA_TR:
                // Top-right moves along the other diagonal, so here dx and dy must have opposite
                // signs and dx = -dy * aspectRatio keeps the ratio.
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (!(dx * dy < 0)) {
                        break;
                    }
                    dx = -dy * aspectRatio;
                }
                cropRightTop.x += dx;
                cropRightTop.y += dy;
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    // Pins against the right and top borders, recomputing the other coordinate
                    // from the bottom-left corner.
                    if (cropRightTop.x > imageWidth) {
                        cropRightTop.x = imageWidth;
                        cropRightTop.y = cropLeftBottom.y - (cropRightTop.x - cropLeftBottom.x) * (1 / aspectRatio);
                    }
                    if (cropRightTop.y < 0) {
                        cropRightTop.y = 0;
                        cropRightTop.x = cropLeftBottom.x + (cropLeftBottom.y - cropRightTop.y) * aspectRatio;
                    }
                }
                cropRightTop.x = clamp(cropLeftBottom.x + minCropWidth, cropRightTop.x, imageWidth);
                cropRightTop.y = clamp(0, cropRightTop.y, cropLeftBottom.y - minCropHeight);
                cropLeftTop.y = cropRightTop.y;
                cropRightBottom.x = cropRightTop.x;
                topMidPoint.y = cropRightTop.y;
                topMidPoint.x = (cropLeftTop.x + cropRightTop.x) / 2;
                rightMidPoint.x = cropRightTop.x;
                rightMidPoint.y = (cropRightTop.y + cropRightBottom.y) / 2;
                leftMidPoint.y = rightMidPoint.y;
                bottomMidPoint.x = topMidPoint.x;
                break;
            case HIT_AREA_BL:
                // Bottom-left also needs opposite signs; the pins below are the left and bottom
                // borders, measured from the top-right corner.
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (!(dx * dy < 0)) {
                        break;
                    }
                    dx = -dy * aspectRatio;
                }
                cropLeftBottom.x += dx;
                cropLeftBottom.y += dy;
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (cropLeftBottom.x < 0) {
                        cropLeftBottom.x = 0;
                        cropLeftBottom.y = cropRightTop.y + (cropRightTop.x - cropLeftBottom.x) * (1 / aspectRatio);
                    }
                    if (cropLeftBottom.y > imageHeight) {
                        cropLeftBottom.y = imageHeight;
                        cropLeftBottom.x = cropRightTop.x - (cropLeftBottom.y - cropRightTop.y) * aspectRatio;
                    }
                }
                cropLeftBottom.x = clamp(0, cropLeftBottom.x, cropRightTop.x - minCropWidth);
                cropLeftBottom.y = clamp(cropRightTop.y + minCropHeight, cropLeftBottom.y, imageHeight);
                cropLeftTop.x = cropLeftBottom.x;
                cropRightBottom.y = cropLeftBottom.y;
                bottomMidPoint.y = cropLeftBottom.y;
                bottomMidPoint.x = (cropLeftBottom.x + cropRightBottom.x) / 2;
                leftMidPoint.x = cropLeftBottom.x;
                leftMidPoint.y = (cropLeftBottom.y + cropLeftTop.y) / 2;
                rightMidPoint.y = leftMidPoint.y;
                topMidPoint.x = bottomMidPoint.x;
                break;
            case HIT_AREA_BR:
                // Bottom-right follows the same-sign rule of top-left, pinning against the right
                // and bottom borders relative to the top-left corner.
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (!(dx * dy > 0)) {
                        break;
                    }
                    dx = dy * aspectRatio;
                }
                cropRightBottom.x += dx;
                cropRightBottom.y += dy;
                if (cropMode == CROP_MODE_FIXED_RATIO) {
                    if (cropRightBottom.x > imageWidth) {
                        cropRightBottom.x = imageWidth;
                        cropRightBottom.y = cropLeftTop.y + (cropRightBottom.x - cropLeftTop.x) * (1 / aspectRatio);
                    }
                    if (cropRightBottom.y > imageHeight) {
                        cropRightBottom.y = imageHeight;
                        cropRightBottom.x = cropLeftTop.x + (cropRightBottom.y - cropLeftTop.y) * aspectRatio;
                    }
                }
                cropRightBottom.x = clamp(cropLeftTop.x + minCropWidth, cropRightBottom.x, imageWidth);
                cropRightBottom.y = clamp(cropLeftTop.y + minCropHeight, cropRightBottom.y, imageHeight);
                cropLeftBottom.y = cropRightBottom.y;
                cropRightTop.x = cropRightBottom.x;
                bottomMidPoint.y = cropRightBottom.y;
                bottomMidPoint.x = (cropRightBottom.x + cropLeftBottom.x) / 2;
                rightMidPoint.x = cropRightBottom.x;
                rightMidPoint.y = (cropRightBottom.y + cropRightTop.y) / 2;
                leftMidPoint.y = rightMidPoint.y;
                topMidPoint.x = bottomMidPoint.x;
                break;
            // Moves the whole box, shortening each delta so no side crosses the image border and
            // the size stays the same. Example: left at 5 and dx = -20 gives dx = -5.
            case HIT_AREA_INSIDE: {
                if (cropLeftTop.x + dx < 0) {
                    dx = 0 - cropLeftTop.x;
                }
                if (cropRightBottom.x + dx > imageWidth) {
                    dx = imageWidth - cropRightBottom.x;
                }
                if (cropLeftTop.y + dy < 0) {
                    dy = 0 - cropLeftTop.y;
                }
                if (cropRightBottom.y + dy > imageHeight) {
                    dy = imageHeight - cropRightBottom.y;
                }

                cropLeftTop.x += dx;
                cropLeftTop.y += dy;
                cropRightBottom.x += dx;
                cropRightBottom.y += dy;
                // Rebuilds the other two corners and all midpoints from the moved left-top and
                // right-bottom.
                cropRightTop.x = cropRightBottom.x;
                cropRightTop.y = cropLeftTop.y;
                cropLeftBottom.x = cropLeftTop.x;
                cropLeftBottom.y = cropRightBottom.y;
                leftMidPoint.x = cropLeftTop.x;
                leftMidPoint.y = (cropLeftTop.y + cropLeftBottom.y) / 2;
                topMidPoint.x = (cropLeftTop.x + cropRightTop.x) / 2;
                topMidPoint.y = cropLeftTop.y;
                rightMidPoint.x = cropRightBottom.x;
                rightMidPoint.y = leftMidPoint.y;
                bottomMidPoint.x = topMidPoint.x;
                bottomMidPoint.y = cropRightBottom.y;
            }
            break;
        }
        // Runs for every drag mode, including NONE and dropped fixed-ratio moves, so the listener
        // is told about the current rectangle each time.
        invalidate();
    }

    /**
     * Builds paints, the eight handle bitmaps, and the initial hit and minimum sizes from the
     * display density; drawableStateChanged calls it once.
     */
    private void initResources() {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Must come before the createHandleBitmap calls, which read the static density for their
        // stroke width.
        density = metrics.density;

        maskPaint = new Paint();

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xffffffff);
        borderPaint.setStrokeWidth(2.0f * density);

        // Handles are 24 dp; at density 2 they are 48 pixels, the half sizes are 24, and the first
        // minimum crop is 48 pixels.
        int w = (int) (24 * density);
        leftHandle = createHandleBitmap(w, 0);
        rightHandle = createHandleBitmap(w, 180);
        topHandle = createHandleBitmap(w, 90);
        bottomHandle = createHandleBitmap(w, 270);
        topLeftHandle = createHandleBitmap(w, 45);
        topRightHandle = createHandleBitmap(w, 135);
        bottomLeftHandle = createHandleBitmap(w, 315);
        bottomRightHandle = createHandleBitmap(w, 225);
        handleHalfWidth = w / 2;
        handleHalfHeight = w / 2;
        minCropWidth = w;
        minCropHeight = w;
    }

    /**
     * Reads the offset and scale that the ImageView's current matrix holds; computeScroll delays
     * this until the drawable has reported a width on several passes. It then sizes the overlay
     * and mask to the displayed image and places a new crop box.
     */
    private void updateImageMatrix() {
        Matrix matrix = getImageMatrix();
        float values[] = new float[9];
        matrix.getValues(values);
        imageOffsetX = values[Matrix.MTRANS_X];
        imageOffsetY = values[Matrix.MTRANS_Y];
        imageScale = values[Matrix.MSCALE_X];
        imageWidth = imageScale * getDrawable().getIntrinsicWidth();
        imageHeight = imageScale * getDrawable().getIntrinsicHeight();
        imageAspectRatio = (float) getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
        // Example: intrinsic 1000x500 at scale 0.5 gives a 500x250 image with aspect 2.0, an
        // overlay of round(500.5) x round(250.5) = 501x251 and a mask of 500x250.
        overlayBitmap = createOverlayBitmap(Math.round(imageWidth + 0.5f), Math.round(imageHeight + 0.5f));
        cropMaskBitmap = createWhiteBitmap(Math.round(imageWidth), Math.round(imageHeight));
        // Creates new PointF objects for all eight points, so references returned earlier by the
        // corner getters no longer follow the view.
        resetCropRect();
    }

    /**
     * Free mode insets 12.5% on each side: a 500x250 image gets (62.5, 31.25) to (437.5, 218.75).
     * Fixed-ratio mode takes the largest centered box with aspectRatio.
     */
    private void resetCropRect() {
        float x1 = 0, y1 = 0, x2, y2;
        if (cropMode == CROP_MODE_FREE) {
            x1 = 0 + imageWidth * 0.125f;
            y1 = 0 + imageHeight * 0.125f;
            x2 = 0 + imageWidth * 0.875f;
            y2 = 0 + imageHeight * 0.875f;
            cropLeftTop = new PointF(x1, y1);
            cropRightTop = new PointF(x2, y1);
            cropLeftBottom = new PointF(x1, y2);
            cropRightBottom = new PointF(x2, y2);
        } else if (cropMode == CROP_MODE_FIXED_RATIO) {
            float y3;
            // Example with a 500x250 image (ratio 2): aspectRatio 1 gives a 250-wide box from x
            // 125 to 375 at full height; aspectRatio 4 gives a 125-tall box from y 62.5 to 187.5
            // at full width.
            if (aspectRatio <= imageAspectRatio) {
                // Full height, centered horizontally
                float cropW = imageHeight * aspectRatio;
                x1 = (imageWidth - cropW) / 2;
                x2 = x1 + cropW;
                y3 = imageHeight;
            } else {
                // Full width, centered vertically
                float cropH = imageWidth * (1 / aspectRatio);
                x2 = imageWidth;
                y1 = (imageHeight - cropH) / 2;
                y3 = cropH + y1;
                x1 = 0;
            }
            cropLeftTop = new PointF(x1, y1);
            cropRightTop = new PointF(x2, y1);
            cropLeftBottom = new PointF(x1, y3);
            cropRightBottom = new PointF(x2, y3);
        }
        // Midpoints are derived from the corners last, in both modes.
        leftMidPoint = new PointF(cropLeftTop.x, (cropLeftTop.y + cropLeftBottom.y) / 2);
        rightMidPoint = new PointF(cropRightTop.x, leftMidPoint.y);
        topMidPoint = new PointF((cropLeftTop.x + cropRightTop.x) / 2, cropLeftTop.y);
        bottomMidPoint = new PointF(topMidPoint.x, cropLeftBottom.y);
    }

    /**
     * Turns the requested crop size into displayed pixels by dividing by cropScale, bounded below
     * by the handle size and above by the image. Example: cropHeight 1080 with cropScale 8 gives
     * 135. In fixed-ratio mode the width minimum follows from the height minimum through the
     * ratio, with no clamp of its own.
     */
    private void recomputeCropSize() {
        minCropHeight = cropHeight / cropScale;
        minCropHeight = clamp(handleHalfHeight * 2, minCropHeight, imageHeight);
        if (cropMode == CROP_MODE_FREE) {
            minCropWidth = cropWidth / cropScale;
            minCropWidth = clamp(handleHalfWidth * 2, minCropWidth, imageWidth);
        } else {
            minCropWidth = minCropHeight * aspectRatio;
        }
    }

    /**
     * Clearing both computed flags makes the next computeScroll recompute the scale and the minimum
     * sizes.
     */
    public void setCropMode(int cropMode, int cropSize, float aspectRatio) {
        this.cropMode = cropMode;
        this.cropSize = cropSize;
        this.aspectRatio = aspectRatio;
        scaleComputed = false;
        cropSizeComputed = false;
        // The crop points exist only once the view is ready; before that, updateImageMatrix places
        // the box using the new mode.
        if (ready)
            resetCropRect();
        // Schedules a frame, and the draw pass calls computeScroll, which redoes the steps whose
        // flags were cleared.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * sourceWidth feeds cropScale in scaled mode, and 0 selects the drawable-width fallback; width
     * and height are the minimum crop in source pixels.
     */
    public void setCropSize(int sourceWidth, int width, int height) {
        this.sourceWidth = sourceWidth;
        this.cropWidth = width;
        this.cropHeight = height;
        this.scaleComputed = false;
        this.cropSizeComputed = false;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Runs on each draw pass and steps through: wait for the image, read its matrix, compute
     * cropScale, then the minimum crop size. Each stage invalidates so that the next pass
     * continues.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!ready) {
            Drawable drawable = getDrawable();
            // Only passes with a drawable of positive width count; the invalidate below keeps
            // passes coming until the third one.
            if (drawable != null && drawable.getIntrinsicWidth() > 0)
                loadRetries++;
            if (loadRetries >= 3) {
                updateImageMatrix();
                ready = true;
            }
            invalidate();
        }
        if (!scaleComputed && ready) {
            // With no source width supplied, crops are measured against the drawable itself.
            if (sourceWidth == 0) {
                sourceWidth = getDrawable().getIntrinsicWidth();
                cropSize = CROP_SIZE_ORIGINAL;
            }
            if (cropSize == CROP_SIZE_SCALED) {
                // Dividing by imageScale turns displayed pixels into drawable pixels, and
                // sourceWidth / intrinsic width turns those into source pixels.
                cropScale = 1.0f / imageScale * ((float) sourceWidth / getDrawable().getIntrinsicWidth());
            } else {
                cropScale = 1.0f / imageScale;
            }
            scaleComputed = true;
            invalidate();
        }
        // Gated on scaleComputed because recomputeCropSize divides by cropScale.
        if (!cropSizeComputed && scaleComputed) {
            recomputeCropSize();
            cropSizeComputed = true;
            invalidate();
        }
    }

    /**
     * Resources are built on the first drawable state change, not in the constructors; the
     * initialized flag keeps it to a single build.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!initialized) {
            initResources();
            initialized = true;
        }
    }

    /**
     * Returns the view's own PointF, which drags keep updating; values are in displayed-image
     * pixels and scale to source pixels by getCropScale.
     */
    public PointF getCropLeftTop() {
        return cropLeftTop;
    }

    public PointF getCropRightBottom() {
        return cropRightBottom;
    }

    /**
     * Multiply displayed-image coordinates by this value: it gives source pixels in scaled mode
     * and drawable pixels in original mode.
     */
    public float getCropScale() {
        return cropScale;
    }

    /**
     * Every invalidate, including those from computeScroll and applyDrag, also passes the
     * rectangle to the listener.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        notifyCropChanged();
    }

    /**
     * Dims the image in an offscreen layer limited to the image bounds, so DST_OUT erases only the
     * overlay and not the image drawn by super.onDraw; the border and handles go on top
     * afterwards.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ready) {
            int saveCount = canvas.saveLayer(imageOffsetX, imageOffsetY, imageOffsetX + imageWidth, imageOffsetY + imageHeight, null, Canvas.ALL_SAVE_FLAG);
            canvas.translate(imageOffsetX, imageOffsetY);
            canvas.drawBitmap(overlayBitmap, 0, 0, maskPaint);
            // The xfermode is set only for the mask draw and cleared after it, because the same
            // paint draws the overlay normally on the next frame.
            maskPaint.setXfermode(clearMode);
            // The clip confines the erase to the crop rectangle, so the rest of the image stays
            // dimmed.
            canvas.clipRect(cropLeftTop.x, cropLeftTop.y, cropRightBottom.x, cropRightBottom.y);
            canvas.drawBitmap(cropMaskBitmap, 0f, 0f, maskPaint);
            maskPaint.setXfermode(null);

            // Restoring composites the punched overlay onto the image; the border and handles are
            // drawn outside the layer.
            canvas.restoreToCount(saveCount);
            canvas.save();
            canvas.translate(imageOffsetX, imageOffsetY);
            canvas.drawRect(cropLeftTop.x, cropLeftTop.y, cropRightBottom.x, cropRightBottom.y, borderPaint);
            canvas.restore();

            canvas.save();
            canvas.translate(imageOffsetX, imageOffsetY);
            // Shifts by half a handle so each bitmap is centered on its point.
            canvas.translate(-handleHalfWidth, -handleHalfHeight);
            // Edge handles appear only in free mode, matching the edges that hitTest accepts.
            if (cropMode == CROP_MODE_FREE) {
                canvas.drawBitmap(leftHandle, leftMidPoint.x, leftMidPoint.y, null);
                canvas.drawBitmap(rightHandle, rightMidPoint.x, rightMidPoint.y, null);
                canvas.drawBitmap(topHandle, topMidPoint.x, topMidPoint.y, null);
                canvas.drawBitmap(bottomHandle, bottomMidPoint.x, bottomMidPoint.y, null);
            }
            canvas.drawBitmap(topLeftHandle, cropLeftTop.x, cropLeftTop.y, null);
            canvas.drawBitmap(topRightHandle, cropRightTop.x, cropRightTop.y, null);
            canvas.drawBitmap(bottomLeftHandle, cropLeftBottom.x, cropLeftBottom.y, null);
            canvas.drawBitmap(bottomRightHandle, cropRightBottom.x, cropRightBottom.y, null);
            canvas.restore();
        }
    }

    /**
     * Converts to image-relative coordinates; before the view is ready events go to ImageView, and
     * afterwards every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        float x = event.getX()-imageOffsetX, y = event.getY()-imageOffsetY;
        boolean handled = true;
        if (!ready){
            handled = super.onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_DOWN) {
            lastTouchX = x;
            lastTouchY = y;
            dragMode = hitTest(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = x - lastTouchX;
            float deltaY = y - lastTouchY;
            applyDrag(deltaX, deltaY);
            lastTouchX = x;
            lastTouchY = y;
        } else if (action == MotionEvent.ACTION_UP) {
            dragMode = HIT_AREA_NONE;
        }
        return handled;
    }

    /**
     * Loading a new bitmap restarts the readiness wait so that the matrix, scale and minimum sizes
     * are recomputed for it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        loadRetries = 0;
        ready = false;
        cropSizeComputed = false;
        scaleComputed = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public void setOnGetCropDataListener(CropDataListener listener) {
        this.cropListener = listener;
    }

    /**
     * Skipped until the view is ready, since the corner points do not exist before
     * updateImageMatrix.
     */
    private void notifyCropChanged() {
        if (cropListener != null && ready)
            cropListener.onCropRectChanged(
                cropLeftTop.x,
                cropLeftTop.y,
                cropRightBottom.x,
                cropRightBottom.y);
    }
}
