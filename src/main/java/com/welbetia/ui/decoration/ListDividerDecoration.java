/*
 * Draws a divider drawable along the bottom edge of each child the RecyclerView currently holds,
 * spanning the list's width inside its left and right padding. It draws in onDraw and adds no item
 * offset, so the divider covers the lowest pixel rows of each child. Its height is one dip in
 * pixels, clamped to at least one. For example, at a density of 0.75 the value 0.75 truncates to
 * 0, and the clamp raises it to 1.
 */
package com.welbetia.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import com.zennonix.app.R;

/**
 * draws a divider at the bottom of every child of the list.
 */
public final class ListDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once per decoration and re-bounded for each child before it is drawn.
     */
    private Drawable divider;
    private int height;

    public ListDividerDecoration(Context context) {
        this(context, R.drawable.list_divider);
    }

    public ListDividerDecoration(Context context, int drawableId) {
        divider = context.getResources().getDrawable(drawableId);
        // one dip, but at least one pixel
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
        height = Math.max(height, 1);
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView view, RecyclerView.State state) {
        int paddingLeft = view.getPaddingLeft();
        int right = view.getWidth() - view.getPaddingRight();
        for (int index = 0; index < view.getChildCount(); index++) {
            int bottom = view.getChildAt(index).getBottom();
            int top = bottom - height;
            divider.setBounds(paddingLeft, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
