/*
 * Lays out a ListView of fixed-height rows at a chosen scroll offset and passes its onScroll
 * arguments to a ScrollTracker. It then checks that the tracker's first and last visible positions
 * count only rows that are shown in full.
 */
package com.welbetia.bali.ui.scroll;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollTrackerTest {

    /** A 250 px list of 100 px rows. */
    private static ListView layoutList(int position, int top) {
        Application context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 10; }
            @Override public Object getItem(int i) { return i; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return row;
            }
        });
        // The selection is set before measure and layout so that the layout pass places the given
        // row at the given top offset.
        list.setSelectionFromTop(position, top);
        // Exact 100 by 250 px specs fix the viewport, so with 100 px rows at most two rows fit
        // whole.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 250);
        return list;
    }

    @Test
    public void partlyVisibleRowsAtTheEdgesDoNotCount() {
        ScrollTracker tracker = new ScrollTracker();
        ListView list = layoutList(0, 0);
        // With row 0 at top 0, rows 0 and 1 fill 0 to 200 and row 2 spans 200 to 300, cut at 250,
        // so the last fully visible position is 1.
        tracker.onScroll(list, 0, list.getChildCount(), 10);
        assertEquals(0, tracker.firstVisiblePosition);
        assertEquals(1, tracker.lastVisiblePosition);

        // Row 1 at top -30 spans -30 to 70 and is cut, row 2 spans 70 to 170 and fits, and row 3
        // spans 170 to 270 and is cut, so position 2 is both first and last.
        list = layoutList(1, -30);
        tracker.onScroll(list, 1, list.getChildCount(), 10);
        assertEquals(2, tracker.firstVisiblePosition);
        assertEquals(2, tracker.lastVisiblePosition);
    }
}
