package com.welbetia.bali.ui.feed;

/**
 * The kind of a row on the updates screen; its ordinal is the row's view type.
 */
public enum FeedItemType {
    CHANNEL,
    CONTACT,
    GROUP,
    FEATUREDCHANNEL,
    AD,
    ADMOB_NATIVE_CONTENT,
    ADMOB_NATIVE_APP_INSTALL,
    ADMOB_BANNER,
    FACEBOOK_NATIVE_AD,
    INMOBI_BANNER_AD,
    INMOBI_NATIVE_STREAM,
    INMOBI_NATIVE_STRAND
}
