/*
 * A comment list that can jump back to a chosen comment after it gets shorter. When
 * scrollOnSizeChange is set and the height drops, it refreshes the hosting activity's comments
 * adapter and then scrolls the activity's selectedCommentPosition to the top. The flag is cleared
 * after one jump. The context must be a ViewChannelPostActivity.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import com.welbetia.ui.activities.ViewChannelPostActivity;

public class ChannelPostCommentListView extends ListView {

    /**
     * Set from outside to ask for one jump on the next shrink; the posted runnable clears it.
     */
    public boolean scrollOnSizeChange;

    public ChannelPostCommentListView(Context context) {
        super(context);
    }

    public ChannelPostCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelPostCommentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d("jdoe","onSizeChanged, oldh: " + oldh + ", h: " + h + ", mScrollOnSizeChange: " + scrollOnSizeChange);
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a shrink triggers the jump, for example oldh 1200 to h 700. Growth or an unchanged
        // height is ignored.
        if (scrollOnSizeChange && (oldh > h)) {
            ((ViewChannelPostActivity)getContext()).commentsAdapter.notifyDataSetChanged();
            clearFocus();
            // Posting delays the selection until the queued work after the adapter refresh has
            // run, so the position applies to the updated list.
            post(new Runnable() {
                @Override
                public void run() {
                    final int selectedCommentPosition = ((ViewChannelPostActivity)getContext()).selectedCommentPosition;
                    Log.d("jdoe","onSizeChanged, setSelection to position: " + selectedCommentPosition);
                    setSelectionFromTop(selectedCommentPosition, 0);
                    scrollOnSizeChange = false;
                }
            });
        }
    }
}
