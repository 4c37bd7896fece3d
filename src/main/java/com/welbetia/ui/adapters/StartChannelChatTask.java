/*
 * TaskRunner subclass that looks up a post's channel in the main model and opens a chat with it
 * once the channel's existence is known.
 */
package com.welbetia.ui.adapters;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.Channel;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

/**
 * Background task used to start channel chat
 */
final class StartChannelChatTask extends TaskRunner {

    final UpdatesAdapter adapter;
    final UpdatesAdapter.ChannelPostHolder holder;

    StartChannelChatTask(UpdatesAdapter outer, UpdatesAdapter.ChannelPostHolder channelPostHolder) {
        super();
        adapter = outer;
        holder = channelPostHolder;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        Channel channel = Alaska.getMainModel().getChannel(holder.channelUri);
        // MAYBE returns false with no action. NO logs the URI and YES opens the chat, and both of
        // these return true.
        if (channel.exists != TriState.MAYBE) {
            if (channel.exists == TriState.NO) {
                // A missing channel is only logged, and nothing is shown to the user.
                AppLogger.logInfo("Cannot start channel chat since channel does not exist; channelUri=%s", holder.channelUri);
            } else {
                ChannelUtils.openChat(channel, adapter.activity);
            }
            return true;
        }
        return false;
    }
}
