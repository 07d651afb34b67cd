/*
 * Implemented by the host activity to receive the crop rectangle in source-image pixels, the local
 * image path and the check box state.
 */
package com.solvelin.wpcasa.bookmark;

public interface CropResultListener {
   public abstract void onCropped(int x, int y, int w, int h, String imagePath,boolean onHome);
}
