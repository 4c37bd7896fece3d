// Stand-in for StickyGridHeaders (com.tonicartos:stickygridheaders), which Maven Central does not
// serve: a GridView whose items are grouped under headers. This stand-in lays out the items as a
// plain grid (no header rows are drawn) and keeps the header settings the app makes.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class StickyGridHeadersGridView extends GridView {

    /** Hears a long press on a header. */
    public interface OnHeaderLongClickListener {
        boolean onHeaderLongClick(android.widget.AdapterView<?> parent, View view, long id);
    }

    private boolean areHeadersSticky = true;
    private boolean stickyHeaderIsTranscluent;
    private OnHeaderLongClickListener onHeaderLongClickListener;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAreHeadersSticky(boolean areHeadersSticky) {
        this.areHeadersSticky = areHeadersSticky;
    }

    public boolean areHeadersSticky() {
        return areHeadersSticky;
    }

    /** Whether the stuck header lets the items under it show through. */
    public void setStickyHeaderIsTranscluent(boolean transcluent) {
        this.stickyHeaderIsTranscluent = transcluent;
    }

    public void setOnHeaderLongClickListener(OnHeaderLongClickListener listener) {
        this.onHeaderLongClickListener = listener;
    }

    /** Drops the header the grid keeps stuck at its top (before the grid is thrown away). */
    public void clearStickiedHeader() {
        onHeaderLongClickListener = null;
    }
}
