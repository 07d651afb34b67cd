/*
 * Consumes every touch on the view it is attached to, so the comment screen absorbs touches
 * instead of passing them on.
 */
package com.solvelin.wpcasa.bookmark;

import android.view.MotionEvent;
import android.view.View;

/**
 * 用来拦截评论界面上的一切touch事件
 */
class CommentTouchListener implements View.OnTouchListener
{
    final CommentFragment fragment;

    CommentTouchListener(CommentFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }
}
