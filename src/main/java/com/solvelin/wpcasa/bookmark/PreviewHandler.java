/*
 * Forwards messages to BookmarkPreviewActivity.handleDownloadMessage through a weak reference, so
 * pending messages don't keep a destroyed activity alive; messages that arrive after it is
 * collected are dropped.
 */
package com.solvelin.wpcasa.bookmark;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class PreviewHandler  extends Handler{
	
    private final WeakReference activityRef;

	public PreviewHandler(BookmarkPreviewActivity previewActivity){
		this.activityRef = new WeakReference(previewActivity);
	}
	
    public void handleMessage(Message msg){
        BookmarkPreviewActivity activity = (BookmarkPreviewActivity)activityRef.get();
        if(activity != null)
            activity.handleDownloadMessage(msg);
    }
}
