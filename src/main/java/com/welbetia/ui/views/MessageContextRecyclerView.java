/*
 * When a view inside the list asks for a context menu, the list walks up from that view to its
 * item, reads the item's adapter position and view type, and stores them before letting
 * RecyclerView show the menu. getContextMenuInfo then hands that stored info to whoever builds the
 * menu. If no item or no adapter is found, no menu is shown. The stored info stays until the next
 * successful lookup replaces it.
 */
package com.welbetia.ui.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * A RecyclerView whose items open the context menu registered on it: the menu's info tells
 * which message (adapter position and view type) was long-pressed.
 */
public class MessageContextRecyclerView extends RecyclerView {

    /**
     * The view type goes to the base class as targetViewType and is also kept here, so holders of
     * this nested type can read it as viewType.
     */
    public static class MessageContextInfo extends com.welbetia.ui.views.menu.MessageContextInfo {
        public final int viewType;

        public MessageContextInfo(View targetView, int position, int viewType) {
            super(targetView, position, viewType);
            this.viewType = viewType;
        }
    }

    /**
     * Null until the first successful lookup, then it holds the most recent one.
     */
    private MessageContextInfo contextMenuInfo;

    public MessageContextRecyclerView(Context context) {
        super(context);
    }

    public MessageContextRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageContextRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The framework passes this to the menu's creation callback, so it must be set before
        // super.showContextMenuForChild runs.
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // The && short-circuits: when no item position is found, the super call is skipped and
        // false is returned, so no menu opens.
        return setContextMenuInfo(originalView) && super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        // Same rule for the variant that carries the touch coordinates.
        return setContextMenuInfo(originalView) && super.showContextMenuForChild(originalView, x, y);
    }

    private boolean setContextMenuInfo(View originalView) {
        // The long-pressed view may be a view inside the item: its item is the direct child.
        View child = originalView;
        // A TextView inside an item's LinearLayout climbs once to the LinearLayout, whose parent
        // is this list. A view not under this list reaches a parent that is not a View and ends as
        // null.
        while (child != null && child.getParent() != this) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        // getChildAdapterPosition can itself return NO_POSITION when the item has no adapter
        // position.
        int position = child == null ? RecyclerView.NO_POSITION : getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || getAdapter() == null) {
            return false;
        }
        // The long-pressed view itself, not the item, is kept as the target view.
        contextMenuInfo = new MessageContextInfo(originalView, position, getAdapter().getItemViewType(position));
        return true;
    }
}
