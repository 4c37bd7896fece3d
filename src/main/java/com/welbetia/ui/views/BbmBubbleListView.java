/*
 * A message RecyclerView that turns two-finger pinches into a text scale factor. Touch events go
 * to a ScaleGestureDetector first, and each scale step multiplies the current factor.
 * setScaleFactor clamps the result to a range derived from the minimum, default and maximum font
 * size dimensions, then stores it in an observable value that callers read through getScaleFactor.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zennonix.app.R;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.ObservableValue;
import com.welbetia.async.Result;

/**
 * A message bubble list view that implements pinch to zoom on message text.
 */
public class BbmBubbleListView extends MessageContextRecyclerView {


    private float minScaleFactor;
    private float maxScaleFactor;

    /**
     * Holds the clamped factor, starting at 1, which is the default text size.
     */
    private final ObservableValue<Float> scaleFactorHolder = new ObservableValue<>(1f);

    final ScaleGestureDetector scaleDetector;

    public BbmBubbleListView(Context context) {
        this(context, null);
    }

    public BbmBubbleListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BbmBubbleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        Resources r = context.getResources();

        // Turning off change animations makes updated items rebind in place rather than
        // cross-fade.
        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator = (SimpleItemAnimator) itemAnimator;
            animator.setSupportsChangeAnimations(false);
        }

        int textSizeDefault = r.getDimensionPixelSize(R.dimen.fontSizeDefault);
        MessageViewHelper.setScale(textSizeDefault);
        // The bounds are size ratios to the default; for example, sizes of 12, 16 and 32 px give a
        // range of 0.75 to 2.0.
        minScaleFactor = (float) r.getDimensionPixelSize(R.dimen.fontSizeMinimum) / (float) textSizeDefault;
        maxScaleFactor = (float) r.getDimensionPixelSize(R.dimen.fontSizeMaximum) / (float) textSizeDefault;

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so it is multiplied
                // onto the stored value; for example, 1.2 x 1.1 = 1.32, which is then clamped.
                // Returning true makes the next factor relative to this event.
                float scaleFactor = detector.getScaleFactor();
                setScaleFactor(scaleFactorHolder.get() * scaleFactor);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first; while a pinch is in progress, the event is
        // consumed so the list does not scroll.
        scaleDetector.onTouchEvent(event);

        if (scaleDetector.isInProgress()) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Get the observable scale factor for this bubble list view.
     *
     * @return scale factor
     */
    public Result<Float> getScaleFactor() {
        return scaleFactorHolder;
    }

    /**
     * Sets a new scale factor, clamped to the minimum and maximum scale factors.
     *
     * @param newValue new scale factor
     */
    public void setScaleFactor(float newValue) {
        // For example, 3.0 with a maximum of 2.0 stores 2.0.
        float boundFactor = Math.max(minScaleFactor, Math.min(maxScaleFactor, newValue));
        scaleFactorHolder.set(boundFactor);
    }

    /**
     * Brings the message at this adapter position into view.
     */
    public void scrollToItem(int position) {
        // A missing adapter, or a position outside 0 to itemCount - 1, is ignored.
        if (getAdapter() != null && position >= 0 && position < getAdapter().getItemCount()) {
            scrollToPosition(position);
        }
    }
}
