/*
 * Lays out a three-column grid RecyclerView of six 100 px cells in a 1000 px square, with a 10 px
 * SpacingItemDecoration. It checks the offsets the decoration gives: none above the first row,
 * none at the outer edges, and a share of each column gap on the inner sides.
 */
package com.welbetia.gallery.ui.spacing;

import android.app.Application;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpacingItemDecorationTest {

    @Test
    public void firstRowHasNoTopGapAndEdgeColumnsTouchTheSides() {
        final Application context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        // spanCount is set by hand to match the grid's three columns.
        SpacingItemDecoration decoration = new SpacingItemDecoration(10);
        decoration.spanCount = 3;
        list.addItemDecoration(decoration);
        // Measure and layout create the child views that getItemOffsets is then asked about.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);

        Rect first = new Rect();
        // Position 0 is the top-left cell, so the first row gives it top 0, the left column gives
        // it left 0, and its right offset is the 7 px share.
        decoration.getItemOffsets(first, list.getChildAt(0), list, new RecyclerView.State());
        assertEquals(0, first.top);
        assertEquals(0, first.left);
        // (1000 / 3) - (1000 - 2 * 10) / 3 = 333 - 326
        assertEquals(7, first.right);

        Rect lastOfSecondRow = new Rect();
        // Position 5 is the right cell of the second row, so it gets the full 10 px gap on top, 0
        // at the right edge and the 7 px share on its left.
        decoration.getItemOffsets(lastOfSecondRow, list.getChildAt(5), list, new RecyclerView.State());
        assertEquals(10, lastOfSecondRow.top);
        assertEquals(0, lastOfSecondRow.right);
        assertEquals(7, lastOfSecondRow.left);
    }
}
