/*
 * Logs the click and shares the channel of a post, using the URI and id held by the post holder.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.AppLogger;
import com.welbetia.util.ChannelUtils;

/**
 * Click listener used in channel updates so user can share channel posts.
 */
final class ShareChannelClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    ShareChannelClickListener(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelPostHolder) {
        adapter = outer;
        holder = channelPostHolder;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logInfo("shareButtonOnClickListener Clicked", UpdatesAdapter.class);

        // Both values are read from the holder at click time, and the log line above is written
        // first.
        ChannelUtils.shareChannel(adapter.activity, holder.channelUri, holder.channelId);
    }
}
