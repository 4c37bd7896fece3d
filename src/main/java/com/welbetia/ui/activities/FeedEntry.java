/*
 * Wraps one row of a mixed feed: a conversation (optionally with its channel), a contact record, a
 * sponsored ad or a native ad item, with one constructor per kind. Each constructor sets the
 * isGroup, isAd and isNative flags and the FeedEntryType, and sets every source field it does not
 * wrap to null. getSortTime and getKey then use the flags to pick which wrapped object supplies
 * the timestamp and the key, so the flags and the sources have to stay in agreement.
 */
package com.welbetia.ui.activities;

import com.welbetia.ads.AdItem;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;

public final class FeedEntry {
    public String label;
    public final Conversation conversation;
    public final ContactRecord contact;
    public final Channel channel;
    public final boolean isCompact;
    /**
     * isGroup and isAd are public and boxed; getSortTime and getKey unbox them, so setting either
     * one to null makes those calls throw.
     */
    public Boolean isGroup;
    private Boolean isNative;
    public FeedEntryType type;
    public Boolean isAd;
    public int position;
    private Boolean flagged;
    private final SponsoredAd adRequest;
    private final AdItem nativeAd;
    private String tag;

    /**
     * A conversation row with no channel: all flags are false, so getSortTime and getKey fall
     * through to the conversation.
     */
    public FeedEntry(Conversation conversation, boolean isCompact) {
        this.tag = "";
        isGroup = false;
        isAd = false;
        isNative = false;
        position = 0;

        this.conversation = conversation;
        this.isGroup = false;
        this.contact = null;
        this.channel = null;
        this.adRequest = null;
        this.nativeAd = null;
        this.isAd = false;
        this.isNative = false;
        this.isCompact = isCompact;
        this.type = FeedEntryType.CONVERSATION;


    }

    public FeedEntry(Conversation conversation, Channel channel, boolean isCompact) {
        this.tag = "";
        isGroup = false;
        isAd = false;
        isNative = false;
        position = 0;

        this.conversation = conversation;
        this.isGroup = false;
        this.contact = null;
        this.channel = channel;
        this.adRequest = null;
        this.nativeAd = null;
        this.isAd = false;
        this.isNative = false;
        this.isCompact = isCompact;
        this.type = FeedEntryType.CONVERSATION;


    }

    /**
     * Contact rows set isGroup, so the contact supplies the sort time and key even though the type
     * stays CONVERSATION.
     */
    public FeedEntry(ContactRecord contactRecord) {
        this.tag = "";
        this.isGroup = false;
        this.isAd = false;
        this.isNative = false;
        this.position = 0;

        this.contact = contactRecord;
        this.isGroup = true;
        this.flagged = false;
        this.conversation = null;
        this.channel = null;
        this.adRequest = null;
        this.nativeAd = null;
        this.isAd = false;
        this.isNative = false;
        this.isCompact = false;
        this.type = FeedEntryType.CONVERSATION;

    }

    public FeedEntry(ContactRecord contact, String tag) {
        this.tag = "";
        this.isGroup = false;
        this.isAd = false;
        this.isNative = false;
        this.position = 0;

        this.contact = contact;
        // The tag argument replaces the empty default set above.
        this.tag = tag;
        this.isGroup = true;
        this.flagged = false;
        this.conversation = null;
        this.channel = null;
        this.adRequest = null;
        this.nativeAd = null;
        this.isAd = false;
        this.isNative = false;
        this.isCompact = false;
        this.type = FeedEntryType.CONVERSATION;

    }

    /**
     * For a sponsored ad, isAd makes adRequest.timestamp and adRequest.id the sort time and key,
     * and the type is AD.
     */
    public FeedEntry(SponsoredAd adRequest) {
        this.tag = "";
        this.isGroup = false;
        this.isAd = false;
        this.isNative = false;
        this.position = 0;

        this.conversation = null;
        this.contact = null;
        this.isGroup = false;
        this.channel = null;
        this.adRequest = adRequest;
        this.nativeAd = null;
        this.isAd = true;
        this.isNative = false;
        this.isCompact = false;
        this.type = FeedEntryType.AD;
    }

    public FeedEntry(AdItem nativeAd) {
        this.tag = "";
        this.isGroup = false;
        this.isAd = false;
        this.isNative = false;
        this.position = 0;

        this.conversation = null;
        this.contact = null;
        this.isGroup = false;
        this.channel = null;
        this.adRequest = null;
        this.nativeAd = nativeAd;
        // A native ad sets isNative but leaves isAd false; isNative is checked first, so nativeAd
        // supplies both the time and the key.
        this.isAd = false;
        this.isNative = true;
        this.isCompact = false;

        // Any ad type other than the three handled here maps to UNSUPPORTED.
        switch (nativeAd.adType) {
            case ADMOB_NATIVE_APP_INSTALL:
                this.type = FeedEntryType.ADMOB_NATIVE_APP_INSTALL;
                break;
            case ADMOB_NATIVE_CONTENT:
                this.type = FeedEntryType.ADMOB_NATIVE_CONTENT;
                break;
            case FACEBOOK_NATIVE_AD:
                this.type = FeedEntryType.FACEBOOK_NATIVE_AD;
                break;
            default:
                this.type = FeedEntryType.UNSUPPORTED;
                break;
        }
    }

    public final long getSortTime() {
        // Checks isNative, then isAd, then isGroup, and otherwise falls back to the conversation;
        // a native entry returns nativeAd.createdAt even if another flag were also set.
        return this.isNative.booleanValue() ? this.nativeAd.createdAt : this.isAd.booleanValue() ? this.adRequest.timestamp : this.isGroup.booleanValue() ? this.contact.timestamp : this.conversation.timestamp;
    }

    public final String getKey() {
        // Uses the same priority as getSortTime, so the key always comes from the same object as
        // the sort time.
        return this.isNative.booleanValue() ? this.nativeAd.key : this.isAd.booleanValue() ? this.adRequest.id : this.isGroup.booleanValue() ? this.contact.id : this.conversation.id;
    }

    public static enum FeedEntryType {
        CONVERSATION,
        AD,
        ADMOB_NATIVE_CONTENT,
        ADMOB_NATIVE_APP_INSTALL,
        FACEBOOK_NATIVE_AD,
        UNSUPPORTED,
    }
}
