/*
 * Callback for upload progress, given the running total of bytes written so far.
 */
package com.solvelin.wpcasa.uploadimg;

public interface ProgressListener {
    void onProgress(long transferedBytes);
}
