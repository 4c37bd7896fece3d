package com.welbetia.bali.ui.scroll;

import android.view.View;
import android.widget.AbsListView;

import com.welbetia.async.Preconditions;
import com.welbetia.model.observers.core.BaseObservable;

/**
 * Tracks the position of a scrolling view
 */
public class ScrollTracker extends BaseObservable implements AbsListView.OnScrollListener {
    /** The visible view with the smallest index that is fully visible */
    public int firstVisiblePosition;

    /** The visible view with the largest index that is fully visible */
    public int lastVisiblePosition;

    /**
     * Screen-space pixel bounds of the list, refreshed on every scroll callback.
     */
    private int topOffset;
    private int bottomOffset;

    /**
     * @return The vertical pixel value where the top of the scroll area begins
     */
    public final int getTopOffset() {
        Preconditions.onGetterCalled(this);
        return topOffset;
    }

    /**
     * @return The vertical pixel value where the bottom of the scroll area ends
     */
    public final int getBottomOffset() {
        Preconditions.onGetterCalled(this);
        return bottomOffset;
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    /**
     * Tries to verify if a view is fully visible
     * Note: even in the ListView is considered visible, this method will assume the view at the top or bottom may be partially hidden
     */
    private static boolean isViewFullyVisible(AbsListView listView, View view) {
        // Uses list-relative coordinates: fully visible only if the child's top is at least 0 and
        // its bottom is within the list height. A null child never counts.
        return view != null && view.getTop() >= 0 && view.getBottom() <= listView.getHeight();
    }

    /** Calculates visible start and stop positions (relative to the window), and notifies the UI */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Offsets are stored in screen coordinates, so they can be compared with
        // getLocationOnScreen of any descendant view.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int v_top = location[1];
        int v_bottom = v_top + view.getHeight();

        this.topOffset = v_top;
        this.bottomOffset = v_bottom;

        this.firstVisiblePosition = firstVisibleItem;
        // Defaults to the partly visible edges, which are kept if no child is fully visible; e.g.
        // first 10, count 4 gives 10..13.
        this.lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;

        // Scans down for the first fully visible child; child index i maps to adapter position
        // firstVisibleItem + i.
        for (int i = 0; i < visibleItemCount; i++) {
            View v = view.getChildAt(i);
            if (isViewFullyVisible(view, v)) {
                this.firstVisiblePosition = firstVisibleItem + i;
                break;
            }
        }

        // Scans up from the bottom for the last fully visible child.
        for (int i = visibleItemCount - 1; i >= 0; i--) {
            View v = view.getChildAt(i);
            if (isViewFullyVisible(view, v)) {
                this.lastVisiblePosition = firstVisibleItem + i;
                break;
            }
        }

        // Observers are notified on every scroll callback, even when nothing changed.
        notifyObservers();
    }
}
