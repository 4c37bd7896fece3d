package com.welbetia.ui.adapters;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.AppLogger;
import com.welbetia.util.ChannelUtils;

/**
 * Click listener used in channel updates so user can share channel posts.
 */
final class ShareChannelClickListener implements View.OnClickListener {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    ShareChannelClickListener(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelpostholder) {
        adapter = outer;
        holder = channelpostholder;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logInfo("shareButtonOnClickListener Clicked", UpdatesAdapter.class);

        // The cast requires adapter.activity to be an Activity. A plain Context there throws
        // ClassCastException when the share button is clicked.
        ChannelUtils.shareChannel((Activity) adapter.activity, holder.channelUri, holder.channelId);
    }
}
