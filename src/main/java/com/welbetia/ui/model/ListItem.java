package com.welbetia.ui.model;

import com.welbetia.ads.AdItem;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.calendar.GroupRestoreStatus;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;

/**
 * base class for list items.
 */
public abstract class ListItem {

    /**
     * item name.
     */
    public final String name;


    /**
     * item timestamp.
     */
    public final long timestamp;


    /**
     * subtitle text of the item.
     */
    public String subtitle = "";


    /**
     * The private constructor limits subclasses to the nested item types below.
     */
    private ListItem(String name, long timestamp) {
        this.timestamp = timestamp;
        this.name = name;
    }

    /**
     * represents a conversation item.
     */
    public static class SummaryItem extends ListItem {

        /**
         * the conversation.
         */
        public final Conversation summary;

        /**
         * The same conversation, under the name the chat list reads.
         */
        public final Conversation conversation;

        /**
         * flag representing whether this conversation is pinned or not.
         */
        public final boolean pinned;


        public SummaryItem(Conversation summary, boolean pinned) {

            // Name and timestamp are copied once from the conversation, so later changes to
            // summary do not update them; a null summary throws here.
            super(summary.name, summary.timestamp);
            this.summary = summary;
            this.conversation = summary;
            this.pinned = pinned;
        }
    }

    /**
     * represents channel item.
     */
    public static final class GroupItem extends SummaryItem {

        public final Channel group;


        public GroupItem(Conversation summary, Channel group, boolean pinned) {
            super(summary, pinned);
            this.group = group;
        }
    }

    public static final class ProfileItem extends ListItem {

        public final ContactRecord profile;

        /**
         * The same record, under the name the chat list reads.
         */
        public final ContactRecord record;

        /**
         * selection flag of the item.
         */
        public boolean selected = false;

        /**
         * Whether the group chat's messages are cleared before it is removed from the list.
         */
        public boolean clearConversation = false;


        public ProfileItem(ContactRecord profile) {
            super(profile.name, profile.timestamp);
            this.profile = profile;
            this.record = profile;
        }
    }

    /**
     * Wraps a SponsoredAd; unreadCount starts at zero and is changed by the owner after
     * construction.
     */
    public static final class ChatItem extends ListItem {

        public final SponsoredAd chat;
        public int unreadCount = 0;

        /**
         * The same ad, under the name the chat list reads.
         */
        public final SponsoredAd sponsoredAd;

        /**
         * Where the ad stands in the chat list; set by the owner when the ad is placed.
         */
        public int position = 0;


        public ChatItem(SponsoredAd chat) {
            super(chat.name, chat.timestamp);
            this.chat = chat;
            this.sponsoredAd = chat;
        }
    }

    public static final class MessageItem extends ListItem {

        public final AdItem message;
        public int unread = 0;

        /**
         * The same ad, under the name the chat list reads.
         */
        public final AdItem adItem;


        public MessageItem(AdItem message) {
            super(message.getTitle(), message.createdAt);
            this.message = message;
            this.adItem = message;
        }
    }

    public static final class BannerItem extends ListItem {

        public final GroupRestoreStatus banner;

        /**
         * The same restore status, under the name the chat list reads.
         */
        public final GroupRestoreStatus restoreStatus;


        public BannerItem(GroupRestoreStatus banner) {
            // Banners have no timestamp, so -1 is used, which is below any non-negative item
            // timestamp.
            super(banner.name, -1);
            this.banner = banner;
            this.restoreStatus = banner;
        }
    }

}
