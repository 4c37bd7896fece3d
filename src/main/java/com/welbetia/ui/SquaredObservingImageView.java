/*
 * Observing image view whose measured height is forced to equal its measured width.
 */
package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Simple ImageView that always keeps 1:1 ratio by using the width.
 */
public class SquaredObservingImageView extends ObservingImageView {

    public SquaredObservingImageView(Context context) {
        super(context);
    }

    public SquaredObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so an AT_MOST width of 200px yields 200x200. An UNSPECIFIED
        // width falls back to the suggested minimum for both sides.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
