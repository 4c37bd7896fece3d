/*
 * Builds a channel's chats summary from the data source. The monitor task walks every
 * conversation, keeps those whose channelUri equals the chosen channel, counts them, notes whether
 * any has unread messages and picks the one with the largest timestamp, then pushes the splat,
 * title, text, picture and caption into the view. setChannel chooses the channel; resume and pause
 * start and stop the monitor, whose run does nothing while no channel uri is set.
 */
package com.welbetia.ui.presenter;

import android.text.TextUtils;

import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.model.Conversation;
import com.welbetia.model.Message2;
import com.welbetia.ui.datasource.ChannelDataSource;

/**
 * Fills a channel's chats summary (the owner's lobby) from the chats of the channel while the
 * screen runs: the newest chat's subject, last message and picture, a mark while any chat has
 * unread messages, and how many chats the channel has.
 */
public final class ChannelChatsPresenter {
    private final ChannelChatsView view;
    private final ChannelDataSource source;
    /**
     * Null or empty until setChannel; the monitor returns at once while it is.
     */
    private String channelUri;

    public ChannelChatsPresenter(ChannelChatsView view, ChannelDataSource source) {
        this.view = view;
        this.source = source;
    }

    public void setChannel(String channelUri) {
        // Set before trigger, so the monitor reads the new channel when it runs.
        this.channelUri = channelUri;
        monitor.trigger();
    }

    public void resume() {
        monitor.start();
    }

    public void pause() {
        monitor.stop();
    }

    private final BackgroundTask monitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            if (TextUtils.isEmpty(channelUri)) {
                return;
            }
            Conversation newest = null;
            int chats = 0;
            boolean unread = false;
            for (Conversation conversation : source.getConversations()) {
                if (!channelUri.equals(conversation.channelUri)) {
                    continue;
                }
                chats++;
                unread |= conversation.unreadCount > 0;
                // Only a strictly larger timestamp replaces newest, so a tie keeps the chat seen
                // first: timestamps 5, 9, 9 pick the second chat, with chats at 3.
                if (newest == null || conversation.timestamp > newest.timestamp) {
                    newest = conversation;
                }
            }
            // Set before the empty check, so the mark is also cleared when the channel has no
            // chats.
            view.setSplat(unread);
            // No chat of this channel: the view is blanked and shows the default channel picture
            // and the no-chats caption.
            if (newest == null) {
                view.setTitle("");
                view.setContent("");
                view.setAvatar(R.drawable.default_channel);
                view.setLabel(view.getString(R.string.channel_chats_status_no_chats));
                return;
            }
            view.setTitle(newest.subject);
            // An empty lastMessageId means there is no message to read; a non-numeric one reaches
            // getMessage as -1 through parseId.
            Message2 last = TextUtils.isEmpty(newest.lastMessageId) ? null
                    : source.getMessage(newest.uri, parseId(newest.lastMessageId));
            view.setContent(last == null ? "" : source.getFormattedText(last.text));
            // The picture is that of the first participant, or of the chat itself when it has no
            // participants.
            view.setAvatar(source.getAvatar(newest.participants.isEmpty() ? newest.uri : newest.participants.get(0)));
            // Three chats give the count string, a space, then 3.
            view.setLabel(view.getString(R.string.channel_chats_count) + " " + chats);
        }
    };

    /**
     * The id as a long, or -1 when it is not a decimal long, as for "12a".
     */
    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
