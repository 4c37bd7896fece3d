/*
 * Sends a channel-post hype request through the main model on click, after logging the click.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.DataStore;

/**
 * Click listener used in channel updates so user can hype.
 */
final class HypeClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    HypeClickListener(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelPostHolder) {
        adapter = outer;
        holder = channelPostHolder;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logInfo("hypeButtonOnClickListener Clicked", UpdatesAdapter.class);

        // The flag is the negation of holder.liked, so a post read as liked sends false and one
        // read as not liked sends true. The URI and id come from the holder.
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createLikeRequest(holder.channelUri, !holder.liked, holder.channelId));
    }
}
