/*
 * Handles a tap on a sticker by giving TaskRunner a new StickerOpenTask, built from the holder and
 * the holder's activity.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

import com.welbetia.async.TaskRunner;

final class StickerClickListener implements View.OnClickListener {
    final StickerViewHolder viewHolder;

    StickerClickListener(StickerViewHolder holder) {
        viewHolder = holder;
    }

    @Override
    public final void onClick(View v) {
        TaskRunner.run(new StickerOpenTask(viewHolder, viewHolder.getActivity()));
    }
}
