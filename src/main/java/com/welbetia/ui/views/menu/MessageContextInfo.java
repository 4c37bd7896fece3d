package com.welbetia.ui.views.menu;

import android.view.ContextMenu;
import android.view.View;

/**
 * What a context menu of the message list was opened on: the item's adapter position and view
 * type, and its view.
 */
public class MessageContextInfo implements ContextMenu.ContextMenuInfo {

    public final View targetView;
    public final int position;
    public final int targetViewType;

    public MessageContextInfo(View targetView, int position, int targetViewType) {
        this.targetView = targetView;
        this.position = position;
        this.targetViewType = targetViewType;
    }
}
