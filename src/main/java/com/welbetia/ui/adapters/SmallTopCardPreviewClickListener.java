/*
 * Opens a preview of the channel on the upper small card of a featured-channels row. The fields
 * and constructor come after the click handler here but work the same as in the other card
 * listeners.
 */
package com.welbetia.ui.adapters;

import android.view.View;

import com.welbetia.model.ChannelConstants;
import com.welbetia.ui.activities.PreviewChannelActivity;
import com.welbetia.util.ChannelUtils;

/**
 * Click listener used in featured channels so user can preview a channel.
 */
final class SmallTopCardPreviewClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        // canLog follows this card's details visibility: VISIBLE gives true, INVISIBLE or GONE
        // gives false.
        boolean canLog = holder.smallTopCard.details.getVisibility() == View.VISIBLE;

        ChannelUtils.previewChannel(adapter.activity, holder.smallTopCard.channelUri,
                com.google.common.base.Optional.of(ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType.FeaturedChannel),
                PreviewChannelActivity.PostActionType.UPDATE, canLog);
    }

    final UpdatesAdapter adapter;
    final UpdatesAdapter.FeaturedChannelsHolder holder;

    SmallTopCardPreviewClickListener(UpdatesAdapter outer, UpdatesAdapter.FeaturedChannelsHolder featuredChannelsHolder) {
        adapter = outer;
        holder = featuredChannelsHolder;
    }
}
