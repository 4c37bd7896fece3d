package com.welbetia.gallery.ui.spacing;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Must be at least 1 and match the layout's column count; zero divides by zero below.
     */
    public int spanCount = 1;

    private int spacing;
    /**
     * Carries state from one call to the next; the offsets themselves are worked out from the
     * position alone.
     */
    private boolean startOfRow = false;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        float vSpacing = spacing;

        // Make sure that each column takes an equal amount of the available space and calculate the
        // spacing between columns.
        int width = parent.getWidth();
        float spaceFactor = spanCount - 1;
        // Example: width 1000, spacing 10, spanCount 3 gives columnWidth (1000 - 20) / 3 = 326 and
        // leftRightLargeSpacing 333 - 326 = 7.
        int columnWidth = (int) (((float) width - (vSpacing * spaceFactor)) / (float) spanCount);
        int leftRightLargeSpacing = (parent.getWidth() / spanCount) - columnWidth;


        // Get the adapter position of the view holder
        RecyclerView.LayoutParams lp =  (RecyclerView.LayoutParams) view.getLayoutParams();
        int position = lp.getViewAdapterPosition();


        // If the item is in the first row, no spacing above is required
        if (position < spanCount) {
            // The first spanCount positions form the first row.
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }
        // With the numbers above, the edge columns are inset by 7 on their inner side, and the
        // middle column by 3 on each side.
        if (position % spanCount == 0) {
            // If we are in the left most column
            outRect.left = 0;
            outRect.right = leftRightLargeSpacing;
            startOfRow = true;
        } else if ((position + 1) % spanCount == 0) {
            // If we are in the right most column
            startOfRow = false;
            outRect.right = 0;
            outRect.left = leftRightLargeSpacing;
        } else if (position % spanCount == 1) {
            // Item right after the first column of a row: clear the flag and reduce the left spacing
            outRect.left = spacing - leftRightLargeSpacing;
            startOfRow = false;
            // Two from the right most column the right spacing is reduced as well
            if ((position + 2) % spanCount == 0) {
                outRect.right = spacing - leftRightLargeSpacing;
            } else {
                outRect.right = spacing / 2;
            }
        } else {
            // In the middle, just use the standard measurement
            outRect.left = spacing / 2;
            if ((position + 2) % spanCount == 0) {
                startOfRow = false;
                outRect.right = spacing - leftRightLargeSpacing;
            } else {
                startOfRow = false;
                outRect.right = spacing / 2;
            }
        }
        // The vertical gap comes only from the top inset of rows after the first.
        outRect.bottom = 0;
    }
}
