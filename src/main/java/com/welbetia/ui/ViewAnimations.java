/*
 * Static helpers that animate a view's layout height over 150 ms. Each builds an Animation whose
 * applyTransformation writes an interpolated height into the view's layout params and requests
 * layout, and the final frame sets an exact end state.
 */
package com.welbetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewAnimations {

    /**
     * Expands the view from zero height to its wrapped height.
     */
    public static void expand(final View v) {
        // Measure the view
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is zeroed before the view becomes visible, so it starts fully collapsed
        // instead of showing at full height for a frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {

            // Apply a transformation to the view, modifying its bounds by animating its height
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame WRAP_CONTENT replaces the fixed pixel height so the view can
                // still resize later; earlier frames scale the height, e.g. a target of 200 at
                // time 0.5 gives 100.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(150);
        v.startAnimation(a);
    }

    public static void animateHeight(final View v, final int fromHeight, final int toHeight) {
        v.getLayoutParams().height = fromHeight;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {

            // Apply a transformation to the view, modifying its bounds by animating its height
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = toHeight;
                }
                else {
                    // Linear interpolation, e.g. from 100 to 40 at time 0.25 gives 100 + (int)(-60
                    // * 0.25) = 85.
                    v.getLayoutParams().height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(150);
        v.startAnimation(a);
    }

    public static void collapseTo(final View v, final int collapsedHeight) {
        // The start height is the last measured height, so the view should already have been laid
        // out before this call.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {

            // Apply a transformation to the view, modifying its bounds by animating its height
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // Collapsing to zero ends with the view GONE rather than at height 0, while
                    // other targets keep the view at that exact height; midway, 300 to 100 at time
                    // 0.5 gives 200.
                    if (collapsedHeight == 0) {
                        v.setVisibility(View.GONE);
                    }
                    else {
                        v.getLayoutParams().height = collapsedHeight;
                        v.requestLayout();
                    }
                }
                else {
                    v.getLayoutParams().height = initialHeight - (int) ((initialHeight - collapsedHeight) * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(150);
        v.startAnimation(a);
    }

}
