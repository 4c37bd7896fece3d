package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * The sticky grid of the screens whose taps and long-presses go through ContextualMenuHandler:
 * it hands those listeners the grid's own position (header rows counted), the one the handler
 * checks rows and looks items up by, where StickyGridHeadersGridView hands the position among
 * the sections' items.
 */
public class ContextualGridView extends StickyGridHeadersGridView {
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public ContextualGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        super.setOnItemClickListener(listener);
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        super.setOnItemLongClickListener(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickListener.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return longClickListener.onItemLongClick(parent, view, position, id);
    }
}
