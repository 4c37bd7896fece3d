/*
 * Starts an animatable drawable when it is set or when the view is attached to a window. It stops
 * the drawable when the view is detached or when a different drawable replaces it.
 */
package com.welbetia.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for a full-screen photo that plays an animated picture (an animated GIF) while it
 * is shown, and stops the one it replaces.
 */
public class AnimatedPhotoView extends ImageView {

    public AnimatedPhotoView(Context context) {
        super(context);
    }

    public AnimatedPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable old = getDrawable();
        // Setting the same drawable again skips the stop, so its animation is not interrupted
        // before the start below.
        if (old != drawable && old instanceof Animatable) {
            ((Animatable) old).stop();
        }
        super.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here keeps the animation from running while the view is off screen, and
        // onAttachedToWindow starts it again when the view comes back.
        final Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        super.onDetachedFromWindow();
    }
}
