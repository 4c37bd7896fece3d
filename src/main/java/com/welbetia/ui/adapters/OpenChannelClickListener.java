package com.welbetia.ui.adapters;

import android.view.View;

import com.welbetia.util.ChannelUtils;

/**
 * Click listener used in channel updates so user can open the channel of a post.
 */
final class OpenChannelClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    OpenChannelClickListener(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelPostHolder) {
        adapter = outer;
        holder = channelPostHolder;
    }

    @Override
    public final void onClick(View view) {
        // Channel id and URI are read from the holder at click time, so a holder bound to a new
        // post opens that post's channel.
        ChannelUtils.openChannel(adapter.activity, holder.channelId, holder.channelUri, true);
    }
}
