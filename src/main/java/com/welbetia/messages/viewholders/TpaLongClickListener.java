/*
 * Opens the activity's context menu on a long press of a partner message bubble and consumes the
 * press; a null view is not consumed.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

final class TpaLongClickListener implements View.OnLongClickListener {
    final TpaViewHolder holder;

    TpaLongClickListener(TpaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (view == null) {
            return false;
        }

        holder.getActivity().openContextMenu(view);
        return true;
    }
}
