/*
 * Image view that clips its drawing to a rounded rectangle matching its size and always
 * center-crops the image.
 */
package com.welbetia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennonix.app.AppResources;

/**
 * Image view that rounds corners.
 */
public class RoundedImageView extends ImageView {

    private int cornerRadius;
    private final Path path;
    /**
     * Stays empty until onSizeChanged, so a draw before the first layout clips everything away.
     */
    private RectF bounds = new RectF(0,0,0,0);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 2 of this styleable supplies the radius. The fallback is 7dp rounded to pixels,
        // e.g. 7 × 1.5 + 0.5 = 11 at density 1.5.
        final TypedArray styled = context.obtainStyledAttributes(attrs, AppResources.styleable.RoundedObservingImageView, defStyle, 0);

        // Radius dimension defaulting to 7dp
        this.cornerRadius = styled.getDimensionPixelSize(2, (int) (7 * getResources().getDisplayMetrics().density + 0.5f));
        super.setScaleType(ScaleType.CENTER_CROP);

        path = new Path();
        styled.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        path.reset();
        // The path is rebuilt from the latest bounds on every draw, so size changes need no extra
        // bookkeeping.
        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0,0,w,h);
    }
}
