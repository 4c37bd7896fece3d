package com.welbetia.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The holder of a list row's view, which can show the row pressed (while it is dragged).
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setPressed(boolean pressed) {
        itemView.setPressed(pressed);
    }
}
