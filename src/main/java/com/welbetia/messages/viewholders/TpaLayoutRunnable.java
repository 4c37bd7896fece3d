/*
 * Picks the partner icon's background by the measured height of the content text. Text taller than
 * the tpa_image_size dimension gets the long-text background; otherwise the normal one is used.
 * TpaViewHolder posts this to the content view after setting its text.
 */
package com.welbetia.messages.viewholders;

import com.zennonix.app.R;

final class TpaLayoutRunnable implements Runnable {
    final TpaViewHolder holder;

    TpaLayoutRunnable(TpaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.tpaView.getTpaContent().getMeasuredHeight() > holder.getActivity().getResources().getDimension(R.dimen.tpa_image_size)) {
            holder.tpaView.getTpaIcon().setBackgroundResource(R.drawable.post_link_background_for_long_text);
        } else {
            holder.tpaView.getTpaIcon().setBackgroundResource(R.drawable.post_link_background);
        }
    }
}
