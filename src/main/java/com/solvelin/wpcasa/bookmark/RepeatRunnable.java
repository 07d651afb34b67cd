/*
 * Refreshes the preview button state and reposts the activity's updatePreviewRunnable after 200 ms
 * while scrollRetryCount is below 5; a count starting at 0 allows five reposts.
 */
package com.solvelin.wpcasa.bookmark;

class RepeatRunnable
    implements Runnable
{
    final BookmarkPreviewActivity activity;

    RepeatRunnable(BookmarkPreviewActivity previewActivity)
    {
        super();
        activity = previewActivity;
    }

    public void run()
    {
        activity.updatePreviewButtonState();
        if (activity.scrollRetryCount < 5)
        {
            activity.scrollRetryCount++;
            activity.zoomModeButton.postDelayed(activity.updatePreviewRunnable, 200L);
        }
    }
}
