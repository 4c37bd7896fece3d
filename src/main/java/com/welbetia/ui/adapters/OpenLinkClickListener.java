/*
 * Opens the link stored in the post holder's extraInfo on click, passing the activity and
 * UpdatesAdapter.class to ChannelUtils.openLink.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.welbetia.util.ChannelUtils;

final class OpenLinkClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    OpenLinkClickListener(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelPostHolder) {
        adapter = outer;
        holder = channelPostHolder;
    }

    @Override
    public final void onClick(View view) {
        // extraInfo is read from the holder at click time, not at construction.
        ChannelUtils.openLink(holder.extraInfo, adapter.activity, UpdatesAdapter.class);
    }
}
