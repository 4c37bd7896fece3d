/*
 * Opens the activity's context menu on a long press of a sticker, but only while the pressed view
 * is attached to a window.
 */
package com.welbetia.messages.viewholders;

import android.support.v4.view.ViewCompat;
import android.view.View;

final class StickerLongClickListener implements View.OnLongClickListener {
    final StickerViewHolder viewHolder;

    StickerLongClickListener(StickerViewHolder holder) {
        viewHolder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        // A detached view gets false, so the press is not consumed and no menu opens.
        if (!ViewCompat.isAttachedToWindow(view)) {
            return false;
        }

        viewHolder.getActivity().openContextMenu(view);
        return true;
    }
}
