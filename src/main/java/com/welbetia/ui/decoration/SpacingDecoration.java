/*
 * Gives every RecyclerView item the same offsets: the right value passed to the constructor and
 * zero on the other sides. Both getItemOffsets overloads delegate to applyOffsets, so the
 * view-based and position-based callbacks return equal offsets.
 */
package com.welbetia.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * adds a fixed right offset to every item of the list.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int left = 0;
    private int top = 0;
    private int right;
    private int bottom;

    public SpacingDecoration(int right) {
        this.right = right;
        bottom = 0;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        applyOffsets(rect);
    }

    @Override
    public final void getItemOffsets(Rect rect, int itemPosition, RecyclerView parent) {
        applyOffsets(rect);
    }

    /**
     * Overwrites all four sides of rect, so any earlier value in it is discarded.
     */
    private void applyOffsets(Rect rect) {
        rect.left = left;
        rect.right = right;
        rect.top = top;
        rect.bottom = bottom;
    }
}
