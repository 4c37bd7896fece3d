package com.welbetia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.zennonix.app.AppResources;

/**
 * Clips a view's canvas to a rectangle with rounded corners. The radius comes from the
 * RoundedObservingImageView styleable (index 2), or the given default.
 */
final class CornerHelper {
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int cornerRadius;

    void init(Context context, AttributeSet attrs, int defStyle, int defaultRadius) {
        final TypedArray styled = context.obtainStyledAttributes(attrs, AppResources.styleable.RoundedObservingImageView, defStyle, 0);
        try {
            cornerRadius = styled.getDimensionPixelSize(2, defaultRadius);
        } finally {
            styled.recycle();
        }
    }

    void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    /**
     * A radius of 0 or less leaves the canvas unclipped.
     */
    void clipCanvas(Canvas canvas, int width, int height) {
        if (cornerRadius <= 0) {
            return;
        }
        path.reset();
        rect.set(0, 0, width, height);
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
    }
}
