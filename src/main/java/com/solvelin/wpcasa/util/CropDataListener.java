/*
 * Receives the crop rectangle's left-top and right-bottom corners each time the crop view redraws.
 */
package com.solvelin.wpcasa.util;

public interface CropDataListener {
    public void onCropRectChanged(float x1, float y1, float x2, float y2);
}
