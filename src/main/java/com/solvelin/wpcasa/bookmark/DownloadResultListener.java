/*
 * Lets TaskFragment tasks report a tag and a string result, such as a file path or a server reply,
 * with null on failure.
 */
package com.solvelin.wpcasa.bookmark;

public interface DownloadResultListener {
   public abstract void onDownloadResult(String tag, String path);
}
