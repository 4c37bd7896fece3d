package com.welbetia.ui.widget;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.zennonix.app.Alaska;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.ui.ConversationHeaderView;
import com.welbetia.ui.EmoticonInputPanel;
import com.welbetia.ui.GroupHeaderView;
import com.welbetia.ui.OneToOneHeaderView;

/**
 * The toolbar headers of the chat screen (one-to-one, group, channel) and the tasks that keep
 * their title and subtitle up to date from the data store.
 */
public final class ConversationToolbars {

    private ConversationToolbars() {
    }

    private static DataStore store() {
        return Alaska.getMainModel();
    }

    /**
     * The header of a one-to-one chat: the other person's name and status.
     */
    public static class ConversationProfileCallbacks extends OneToOneHeaderView {
        final Loader<Boolean> isNotBbmContact;
        final Loader<? extends Optional<?>> showCaseContact;
        final EmoticonInputPanel inputPanel;
        final String conversationUri;
        final SafeValidator featureConfig;

        public ConversationProfileCallbacks(Activity activity, Loader<Boolean> isNotBbmContact,
                Loader<? extends Optional<?>> showCaseContact, EmoticonInputPanel inputPanel, String conversationUri,
                SafeValidator featureConfig, Toolbar toolbar) {
            super(activity, toolbar);
            this.isNotBbmContact = isNotBbmContact;
            this.showCaseContact = showCaseContact;
            this.inputPanel = inputPanel;
            this.conversationUri = conversationUri;
            this.featureConfig = featureConfig;
        }
    }

    /**
     * The header of a multi-person chat: its subject (or its people's names) and how many take part.
     */
    public static class MpcToolbarCallbacks extends GroupHeaderView {
        final String conversationUri;
        final SafeValidator featureConfig;

        public MpcToolbarCallbacks(Activity activity, String conversationUri, SafeValidator featureConfig,
                Toolbar toolbar) {
            super(activity, toolbar);
            this.conversationUri = conversationUri;
            this.featureConfig = featureConfig;
        }
    }

    /**
     * The header of a channel's chat: the channel's name.
     */
    public static class ChannelToolbarCallbacks extends ConversationHeaderView {
        final String channelUri;
        final String conversationUri;
        final SafeValidator featureConfig;

        public ChannelToolbarCallbacks(Activity activity, String channelUri, String conversationUri,
                SafeValidator featureConfig, Toolbar toolbar) {
            super(activity, toolbar);
            this.channelUri = channelUri;
            this.conversationUri = conversationUri;
            this.featureConfig = featureConfig;
        }
    }

    /**
     * Title and subtitle of a one-to-one header: the other participant's name and status message.
     */
    public static class ConversationHeaderTask extends BackgroundTask {
        private final ConversationHeaderView header;

        public ConversationHeaderTask(ConversationHeaderView header) {
            this.header = header;
        }

        @Override
        protected void run() throws TaskException {
            if (!(header instanceof ConversationProfileCallbacks)) {
                return;
            }
            Conversation conversation = store().getConversation(((ConversationProfileCallbacks) header).conversationUri);
            if (conversation == null || conversation.participants.isEmpty()) {
                return;
            }
            Contact2 contact = store().getContact(conversation.participants.get(0));
            header.setTitle(MessageFormatter.rawDisplayName(contact));
            header.setSubtitle(TextUtils.isEmpty(contact.personalMessage) ? contact.statusMessage : contact.personalMessage);
        }
    }

    /**
     * Title and subtitle of a group header: the subject (else the participants' names) and the
     * number of participants.
     */
    public static class GroupTypingHeaderTask extends BackgroundTask {
        private final String conversationUri;
        private final ConversationHeaderView header;

        public GroupTypingHeaderTask(String conversationUri, ConversationHeaderView header) {
            this.conversationUri = conversationUri;
            this.header = header;
        }

        @Override
        protected void run() throws TaskException {
            Conversation conversation = store().getConversation(conversationUri);
            if (conversation == null) {
                return;
            }
            String title = conversation.subject;
            if (TextUtils.isEmpty(title)) {
                StringBuilder names = new StringBuilder();
                for (String participant : conversation.participants) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(MessageFormatter.rawDisplayName(store().getContact(participant)));
                }
                title = names.toString();
            }
            header.setTitle(title);
            header.setSubtitle(String.valueOf(conversation.participants.size() + 1));
        }
    }

    /**
     * Title and subtitle of a channel header: the channel's name and the user the chat is with.
     */
    public static class ChannelHeaderTask extends BackgroundTask {
        private final String channelUri;
        private final String conversationUri;
        private final ConversationHeaderView header;
        private final String remoteUser;

        public ChannelHeaderTask(String channelUri, String conversationUri, ConversationHeaderView header,
                String remoteUser) {
            this.channelUri = channelUri;
            this.conversationUri = conversationUri;
            this.header = header;
            this.remoteUser = remoteUser;
        }

        @Override
        protected void run() throws TaskException {
            Channel channel = store().getChannel(channelUri);
            if (channel == null) {
                return;
            }
            header.setTitle(channel.name);
            header.setSubtitle(TextUtils.isEmpty(remoteUser) ? null
                    : MessageFormatter.rawDisplayName(store().getContact(remoteUser)));
        }
    }
}
