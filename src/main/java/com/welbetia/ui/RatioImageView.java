/*
 * Image view whose height follows its measured width divided by an aspect ratio read from the
 * RatioImageView styleable. The ratio defaults to square.
 */
package com.welbetia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennonix.app.AppResources;

/**
 * Customizable ImageView that's able to maintain an aspect ratio.
 */
public class RatioImageView extends ImageView {

    /** Default ratio is square */
    private float aspectRatio = 1.0f;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    /**
     * Read the AttributeSet and extract the specified aspect ratio
     * @param attrs XML attributes
     */
    private void readAttributes(AttributeSet attrs) {
        // The one-argument constructor and null attrs keep the default ratio of 1.0.
        if (attrs == null) {
            return;
        }

        // Index 0 of the styleable holds the ratio, with the current value as fallback. The array
        // is recycled in finally even if reading throws.
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.styleable.RatioImageView, 0, 0);
        try {
            aspectRatio = typedArray.getFloat(0, aspectRatio);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // The height spec is ignored. With a ratio of 1.5 and a width of 300, height is 300 / 1.5
        // = 200; the int cast truncates, so a width of 301 also gives 200.
        setMeasuredDimension(width, (int) (width / aspectRatio));
    }
}
