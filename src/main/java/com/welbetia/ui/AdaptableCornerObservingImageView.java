/*
 * Clips the image view's drawing to a rounded rectangle that is rebuilt on every draw from the
 * view's current size. setClipBottom decides whether the bottom corners get the same radius as the
 * top ones, and it redraws only when that flag actually changes.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * An {@link ObservingImageView} drawn with rounded top corners; its bottom corners are rounded
 * too only while clip-bottom is set (a picture bubble with nothing below the picture).
 */
public class AdaptableCornerObservingImageView extends ObservingImageView {
    private static final float RADIUS_DP = 8f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private boolean clipBottom = false;

    public AdaptableCornerObservingImageView(Context context) {
        super(context);
    }

    public AdaptableCornerObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptableCornerObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setClipBottom(boolean clipBottom) {
        if (this.clipBottom != clipBottom) {
            this.clipBottom = clipBottom;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius in pixels is 8 dp times the screen density, so it comes to 16 px at density
        // 2.
        float r = RADIUS_DP * getResources().getDisplayMetrics().density;
        float b = this.clipBottom ? r : 0f;
        this.bounds.set(0, 0, getWidth(), getHeight());
        this.clipPath.reset();
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so a b of 0 leaves the bottom corners square.
        this.clipPath.addRoundRect(this.bounds, new float[]{r, r, r, r, b, b, b, b}, Path.Direction.CW);
        // Saving and then restoring the canvas keeps this clip from applying to anything drawn
        // after the view.
        canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
