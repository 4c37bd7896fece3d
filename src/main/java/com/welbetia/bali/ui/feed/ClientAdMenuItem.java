/*
 * Wraps a client-side ad as a feed item whose type comes from the ad network format and whose sort
 * key is the ad's expiry time. It offers no title, menu or open action. Its click handler still
 * reports every menu id as handled.
 */
package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;

import com.zennonix.app.AppLogger;
import com.welbetia.ads.AdItem;

/**
 * View model for displaying a promoted client ad on the updates screen
 */
public final class ClientAdMenuItem extends FeedItem {

    public final AdItem clientAd;

    public ClientAdMenuItem(AdItem clientAd) {
        // toFeedItemType runs before the field is set, because its result must go to the super
        // constructor.
        super(toFeedItemType(clientAd), clientAd.expiresAt);
        this.clientAd = clientAd;
    }

    /**
     * Maps each known ad format to the feed item type of the same name. An unknown format is
     * logged as an error and gives null.
     */
    private static FeedItemType toFeedItemType(AdItem clientAd) {
        FeedItemType feedItemType = null;
        switch (clientAd.adType) {
            case FACEBOOK_NATIVE_AD:
                feedItemType = FeedItemType.FACEBOOK_NATIVE_AD;
                break;
            case ADMOB_NATIVE_CONTENT:
                feedItemType = FeedItemType.ADMOB_NATIVE_CONTENT;
                break;
            case ADMOB_NATIVE_APP_INSTALL:
                feedItemType = FeedItemType.ADMOB_NATIVE_APP_INSTALL;
                break;
            case ADMOB_BANNER:
                feedItemType = FeedItemType.ADMOB_BANNER;
                break;
            case INMOBI_BANNER_AD:
                feedItemType = FeedItemType.INMOBI_BANNER_AD;
                break;
            case INMOBI_NATIVE_STREAM:
                feedItemType = FeedItemType.INMOBI_NATIVE_STREAM;
                break;
            case INMOBI_NATIVE_STRAND:
                feedItemType = FeedItemType.INMOBI_NATIVE_STRAND;
                break;
            default:
                AppLogger.logError("Unexpected clientAd type:" + clientAd.adType);
        }
        return feedItemType;
    }

    @Override public final long adjustTimestamp(long timestamp) {
        return timestamp;
    }

    @Override public final String getId() {
        return clientAd.uniqueId;
    }

    /**
     * Left empty, so tapping the item does nothing here.
     */
    @Override public final void open(Activity activity) {
    }

    @Override public final String getTitle(Activity activity) {
        return "";
    }

    @Override public final Integer[] getMenuFlags() {
        // An empty array means no menu resources are inflated for this item.
        return new Integer[0];
    }

    @Override public final void addMenuItems(Menu menu, Activity activity) {
    }

    @Override public final boolean onMenuItemClicked(int itemId, Activity activity) {
        // Returns true for every id, so no menu click on this item is passed to another handler.
        return true;
    }
    public final AdItem getClientAd() {
        return clientAd;
    }
}
