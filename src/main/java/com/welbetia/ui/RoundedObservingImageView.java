/*
 * Observing image view that clips its drawing through a CornerHelper and always center-crops. A
 * 7dp radius is handed to the helper at construction.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Image view that rounds corners.
 */
public class RoundedObservingImageView extends ObservingImageView {

    private final int cornerRadius;
    private final CornerHelper cornerHelper = new CornerHelper();
    {
        // Instance initializers run after the superclass constructor and before the constructor
        // body, so resources are available and the radius is ready for init. At density 2 this
        // gives 14.5, truncated to 14.
        this.cornerRadius = (int) (7 * getResources().getDisplayMetrics().density + 0.5f);
    }

    public RoundedObservingImageView(Context context) {
        this(context, null);
    }

    public RoundedObservingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.cornerHelper.init(context, attrs, defStyle, this.cornerRadius);
        super.setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCorners(int radius) {
        this.cornerHelper.setCornerRadius(radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.cornerHelper.clipCanvas(canvas, getWidth(), getHeight());
        super.onDraw(canvas);
    }
}
