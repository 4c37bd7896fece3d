package com.welbetia.ui.views;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;

/**
 * A view without content (it takes no room) that a context menu can open from for something that isn't a list row (a
 * list header): the menu reads the menu info the anchor was last given.
 */
public final class ContextMenuAnchorView extends View {
    private ContextMenu.ContextMenuInfo contextMenuInfo;

    public ContextMenuAnchorView(Context context) {
        super(context);
    }

    public void setContextMenuInfo(ContextMenu.ContextMenuInfo info) {
        contextMenuInfo = info;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }
}
